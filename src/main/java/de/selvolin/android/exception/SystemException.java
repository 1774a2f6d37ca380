package de.selvolin.android.exception;

/**
 * Basis Ausnahmebehandlungsklasse.
 */
public class SystemException extends Exception {

	private static final long serialVersionUID = -5010017727825802997L;

	private final Class<?> callingClass;
	private final String methodName;

	/**
	 * Used in place of a blank message by the Throwable-only constructors and by getOnlyMessage.
	 */
	public static final String KEINE_FEHLERMELDUNG = "[]";

	/**
	 * Returns defStr when s is null, empty or only whitespace, e.g. "  " gives defStr.
	 */
	public static String defaultString(String s, String defStr) {
		String res = defStr;
		if (isNotBlank(s)) {
			res = s;
		}
		return res;
	}

	public static boolean isNotBlank(String s) {
		return s != null && s.trim().length() > 0;
	}

	/****************************************************************************
	 * 
	 * @param callingClass
	 *            Die Klasse in der die Exception geworfen wird.
	 * @param message
	 *            Die Meldung, warum die Exception geworfen wurde.
	 */
	public SystemException(final Class<?> callingClass, final String message) {
		this(callingClass, null, message);
	}

	/****************************************************************************
	 * 
	 * @param callingClass
	 *            Die Klasse in der die Exception geworfen wird.
	 * @param e
	 *            Die Exception, die das Werfen der Exception ausgelost hat.
	 */
	public SystemException(final Class<?> callingClass, final Throwable e) {
		// The message is KEINE_FEHLERMELDUNG, not the cause's message; the cause's text appears
		// only through formattedMessage.
		this(callingClass, null, KEINE_FEHLERMELDUNG, e);
	}

	/****************************************************************************
	 * 
	 * @param callingClass
	 *            Die Klasse, in der die Exception geworfen wird.
	 * @param message
	 *            Die Meldung, warum die Exception geworfen wurde.
	 * @param e
	 *            Die Exception, die das Werfen der Exception ausgelost hat.
	 */
	public SystemException(final Class<?> callingClass, final String message,
			final Throwable e) {
		this(callingClass, null, message, e);
	}

	/****************************************************************************
	 * 
	 * @param callingClass
	 *            Die Klasse, in der die Exception geworfen wird.
	 * @param methodName
	 *            Die Methode, in der die Exception geworfen wird.
	 * @param message
	 *            Die Meldung, warum die Exception geworfen wurde.
	 */
	public SystemException(final Class<?> callingClass, final String methodName,
			final String message) {
		this(callingClass, methodName, message, null);
	}

	/****************************************************************************
	 * 
	 * @param callingClass
	 *            Die Klasse, in der die Exception geworfen wird.
	 * @param methodName
	 *            Die Methode, in der die Exception geworfen wird.
	 * @param message
	 *            Die Meldung, warum die Exception geworfen wurde.
	 * @param t
	 *            Die Exception, die das Werfen der Exception ausgelost hat.
	 */
	public SystemException(final Class<?> callingClass, final String methodName,
			final String message, final Throwable t) {
		super(message, t);
		this.callingClass = callingClass;
		this.methodName = methodName;
	}

	/****************************************************************************
	 * 
	 * @param message
	 *            Die Meldung, warum die Exception geworfen wurde.
	 */
	public SystemException(final String message) {
		this(null, message);
	}

	/****************************************************************************
	 * 
	 * @param e
	 *            Die Exception, die das Werfen der Exception ausgelost hat.
	 */
	public SystemException(final Throwable e) {
		// The cast is required because with a null first argument both (Class, Throwable) and
		// (String, Throwable) would match.
		this((Class<?>) null, e);
	}

	/****************************************************************************
	 * 
	 * @param message
	 *            Die Meldung, warum die Exception geworfen wurde.
	 * @param e
	 *            Die Exception, die das Werfen der Exception ausgelost hat.
	 */
	public SystemException(final String message, final Throwable e) {
		this(null, message, e);
	}

	/**
	 * Die Nachricht, mit vorangestellter Klasse und Methode (falls vorhanden),
	 * ohne die Meldungen der Ursachen.
	 */
	public String getOnlyMessage() {
		// Builds "@<class>/<method>: <message>", e.g. class a.B, method "load" and message
		// "failed" give "@a.B/load: failed". With neither class nor method the message stands
		// alone.
		String location = "";
		if (callingClass != null) {
			location += callingClass.getName();
		}
		if (isNotBlank(methodName)) {
			location += "/" + methodName;
		}
		if (isNotBlank(location)) {
			location = "@" + location + ": ";
		}
		// Must read super.getMessage(), because getMessage is overridden to call formattedMessage,
		// which calls this method, and that would never end.
		return location + defaultString(super.getMessage(), KEINE_FEHLERMELDUNG);
	}

	@Override
	public String getMessage() {
		// Returns the whole cause chain, one line per level, not just this exception's message.
		return formattedMessage();
	}

	public Class<?> getCallingClass() {
		return this.callingClass;
	}

	public String getMethodName() {
		return methodName;
	}

	@Override
	public String toString() {
		return formattedMessage();
	}

	/**
	 * Follows causes only while they are SystemExceptions. A cause of any other type adds just its
	 * own getMessage, and its causes are not followed.
	 */
	public String formattedMessage() {
		String res = getOnlyMessage();
		if (getCause() != null) {
			if ((getCause() instanceof SystemException)) {
				res += "\n";
				res += ((SystemException) getCause()).formattedMessage();
			} else {
				res += "\n";
				res += getCause().getMessage();
			}
		}
		return res;
	}
}
