/*
 * Wraps a servlet request so that each parameter value read through it goes through the inherited
 * getValue before it is returned. The constructor also stores the given encoding in the inherited
 * encoding field. Single values, value arrays and a map of all parameters all follow that same
 * path, so callers only see processed strings. The presence checks are different: they apply
 * isEmpty to the raw parameter.
 */
package gran.tools;

import gran.exception.GranException;

import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.ServletRequest;

public class RequestWrapper extends BaseWrapper {
	/**
	 * All reads go to this wrapped request, and nothing in this class reassigns it after
	 * construction.
	 */
	private ServletRequest req = null;

	public RequestWrapper(ServletRequest req, String encoding) {
		this.req = req;
		this.encoding = encoding;
	}

	/**
	 * Answers the character encoding of the request (if available).
	 * 
	 * @return {@link String} the character encoding of the request or
	 *         <code>null</code> if no such encoding exists
	 */
	public String getCharacterEncoding() {
		return req.getCharacterEncoding();
	}

	/**
	 * determines, if a button identified by its name was clicked
	 * 
	 * @param buttonName
	 *            name of the button as used in HTML pages
	 * @return <code>true</code> if the button parameter is found in the HTTP
	 *         request.
	 */
	public boolean buttonClicked(String buttonName) {
		// Tests the raw, unprocessed parameter, so a button counts as clicked whenever isEmpty
		// returns false for its submitted value.
		return !isEmpty(req.getParameter(buttonName));
	}

	/**
	 * determines, if a parameter identified by its name has been submitted
	 * 
	 * @param paramName
	 *            name of the parameter as used in HTML pages
	 * @return <code>true</code> if the parameter is found in the HTTP request.
	 */
	public boolean paramAvailable(String paramName) {
		return !isEmpty(req.getParameter(paramName));
	}

	/**
	 * Maps every submitted parameter name to its processed value array, and a request with no
	 * parameters gives an empty map. Each array comes from getParameterValues, so a GranException
	 * stops the build and propagates.
	 */
	public HashMap getParameterHash() throws GranException {
		HashMap map = new HashMap();
		Enumeration paramNames = req.getParameterNames();
		while (paramNames.hasMoreElements()) {
			String paramName = (String) paramNames.nextElement();
			String[] values = getParameterValues(paramName);
			map.put(paramName, values);
		}
		return map;
	}

	/**
	 * @param name
	 * @return Array with the values.
	 * @throws GranException
	 */
	public String[] getParameterValues(String name) throws GranException {

		// A name that isNull flags returns null without consulting the request.
		if (isNull(name)) {
			return null;
		}

		String[] vals = req.getParameterValues(name);

		// An absent parameter also yields null rather than an empty array.
		if (vals == null) {
			return null;
		}

		// Each element is replaced with its processed form inside the array itself, in order.
		for (int i = 0; i < vals.length; i++) {
			vals[i] = getValue(vals[i], false, true);
		}

		return vals;
	}

	/**
	 * @param name
	 * @return The value of the parameter.
	 * @throws GranException
	 */
	public String getParameter(String name) throws GranException {
		return getValue(req.getParameter(name), false, true);
	}

	/**
	 * @param name
	 * @return The value of the parameter.
	 */
	public String getParameterAndFixLength(String name) throws GranException {
		// Differs from getParameter only in passing true as the first flag to getValue.
		return getValue(req.getParameter(name), true, true);
	}

	/**
	 * @param name
	 *            Name of the wanted parameter.
	 * @param defaultValue
	 *            default value to return, if parameter not found.
	 * @return The value of the parameter.
	 * @throws GranException
	 */
	public String getParameter(String name, String defaultValue)
			throws GranException {
		String ret = getParameter(name);
		// The default replaces a missing value and also a present value that isEmpty reports as
		// empty after processing.
		if (isEmpty(ret))
			ret = defaultValue;

		return ret;
	}

}
