package core.base;

/**
 * A module plugged into Core. Core calls each phase of the life cycle on every module before
 * the next phase: initialize, registerDSTypes, registerPopupTypes, addDSInstances, getFromCore,
 * addMenus, addEvtHandlers, initCompleted; on exit okToTerminate, preliminaryCleanup, finalCleanup.
 */
public interface Module {
	/**
	 * An exception from any phase stops Core.initModules, and the remaining phases do not run.
	 */
	void initialize(Core core) throws Exception;

	void registerDSTypes() throws Exception;

	void registerPopupTypes() throws Exception;

	void addDSInstances() throws Exception;

	void getFromCore() throws Exception;

	void addMenus() throws Exception;

	void addEvtHandlers() throws Exception;

	void initCompleted();

	/** @return false to cancel the exit */
	boolean okToTerminate();

	/**
	 * Core.exit prints a failure here, and the other modules still clean up.
	 */
	void preliminaryCleanup() throws Exception;

	void finalCleanup();

	String getName();

	String getVersion();

	String getDescription();

	String getAuthorAddress();
}
