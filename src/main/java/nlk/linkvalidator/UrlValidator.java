package nlk.linkvalidator;

import core.base.Core;
import core.base.Module;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Checks the URL links with an HTTP HEAD (a GET where HEAD is refused): a status of 400 or more,
 * or no answer, is broken. Other URLs are broken when they can not be read.
 */
public class UrlValidator extends Thread {
	/**
	 * 10000 ms, or 10 s, applies to connecting and to each read. A silent host counts as broken
	 * after that time.
	 */
	protected static final int TIMEOUT = 10000;

	protected LinksWorkShop _wkShop;

	/** false: the broken URLs are also left for fixing by hand */
	protected boolean _searchOnly;

	public UrlValidator(LinksWorkShop wkShop, Module module, Core core, boolean searchOnly) {
		super("URL validator");
		_wkShop = wkShop;
		_searchOnly = searchOnly;
		wkShop.hire(this);
	}

	public void run() {
		try {
			for (ResourceLinkBuilder b; (b = _wkShop._urlsToCheck.take()) != LinksWorkShop.END && !_wkShop._cancelled;) {
				boolean ok = isValid(b.getResourceLink().getResourceURL());
				// Every URL is counted, whether broken or not.
				_wkShop._checked.incrementAndGet();
				if (!ok) {
					_wkShop._broken.add(b);
					// Only local links are fixed automatically, so in search-and-fix a broken URL
					// goes straight to the hand-fixing list.
					if (!_searchOnly)
						_wkShop._nonFixed.add(b);
				}
			}
		} catch (InterruptedException e) {
			// cancelled
		}
	}

	protected boolean isValid(String url) {
		try {
			URLConnection c = open(url);
			// A non-HTTP URL is valid when its stream opens; the stream is closed at once.
			if (!(c instanceof HttpURLConnection)) {
				c.getInputStream().close();
				return true;
			}
			((HttpURLConnection) c).setRequestMethod("HEAD");
			int status = ((HttpURLConnection) c).getResponseCode();
			// A 405 or 501 answer to HEAD is retried on a fresh connection, which uses the default
			// GET.
			if (status == HttpURLConnection.HTTP_BAD_METHOD || status == HttpURLConnection.HTTP_NOT_IMPLEMENTED)
				status = ((HttpURLConnection) open(url)).getResponseCode();
			return status < 400;
		} catch (IOException | RuntimeException e) {
			return false;
		}
	}

	protected URLConnection open(String url) throws IOException {
		URLConnection c = new URL(url).openConnection();
		c.setConnectTimeout(TIMEOUT);
		c.setReadTimeout(TIMEOUT);
		return c;
	}
}
