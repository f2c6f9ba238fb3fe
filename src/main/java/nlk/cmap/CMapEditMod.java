package nlk.cmap;

import core.base.Core;
import core.util.I18N;

/** The map editing module: its Core and its strings, which its preferences panel reads. */
public class CMapEditMod
{
	public Core _core;

	public I18N _i18N;
}
