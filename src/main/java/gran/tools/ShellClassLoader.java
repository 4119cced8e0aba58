/*
 * Restricts loadable classes to those named by an entry in a mutable set of class names and
 * package prefixes, shared through one lazily created instance. Loading is delegated to the
 * loader of this class, and the result is rejected afterwards if its name matches no entry, so a
 * disallowed class looks missing to the caller. The add and remove methods change the set that
 * later checks read.
 */
package gran.tools;

import java.util.HashSet;
import java.util.Iterator;

public class ShellClassLoader extends ClassLoader {

	// Members
	private HashSet classes = new HashSet();
	/**
	 * Created on the first getInstance call and returned on every call after that.
	 */
	private static ClassLoader instance;

	// Shared instance access
	public static synchronized ClassLoader getInstance() {
		if (instance == null) {
			instance = new ShellClassLoader();
		}
		return instance;
	}

	// Constructor
	protected ShellClassLoader() {
		// prepare initial set of supported class hierarchies
		classes.add("java.lang.Boolean");
		classes.add("java.lang.Byte");
		classes.add("java.lang.Character");
		classes.add("java.lang.Class");
		classes.add("java.lang.Comparable");
		classes.add("java.lang.Double");
		classes.add("java.lang.Float");
		classes.add("java.lang.Integer");
		classes.add("java.lang.Long");
		classes.add("java.lang.Math");
		classes.add("java.lang.Number");
		classes.add("java.lang.Object");
		classes.add("java.lang.Short");
		classes.add("java.lang.String");
		classes.add("java.lang.StrictMath");
		classes.add("java.lang.StringBuffer");
		// Entries ending in a dot admit a whole package and its subpackages, such as
		// java.util.concurrent.atomic.AtomicLong. Entries without a trailing dot name one class
		// and its nested classes, so "java.lang.Class" does not admit "java.lang.ClassLoader".
		classes.add("java.util.");
		classes.add("java.text.");
		classes.add("java.sql.Date");
		classes.add("java.sql.Time");
		classes.add("java.sql.Timestamp");
		classes.add("gran.secured.");
	}

	// Public methods
	public synchronized void addImport(String classPattern) {
		classes.add(classPattern);
	}

	public synchronized void removeImport(String classPattern) {
		classes.remove(classPattern);
	}

	/**
	 * Removes every entry that starts with the pattern, so "java." drops all java entries here.
	 * Matches are gathered first because removing them from the set while its iterator runs would
	 * break the iteration.
	 */
	public synchronized void removeAllImport(String classPattern) {
		HashSet toremove = new HashSet();

		Iterator iterator = classes.iterator();
		while (iterator.hasNext()) {
			Object element = iterator.next();
			if (element.toString().startsWith(classPattern)) {
				toremove.add(element);
			}
		}
		classes.removeAll(toremove);

	}

	/**
	 * Returns true at the first entry that admits the name (a package entry as a prefix, a class
	 * entry as the name itself or of a class nested in it), so set order does not change the
	 * answer, and an empty set allows nothing.
	 */
	public boolean classAllowed(String className) {
		Iterator iterator = classes.iterator();
		while (iterator.hasNext()) {
			String entry = iterator.next().toString();
			if (entry.endsWith(".") ? className.startsWith(entry)
					: className.equals(entry) || className.startsWith(entry + "$")) {
				return true;
			}
		}
		return false;
	}

	public Class loadClass(String className) throws ClassNotFoundException {
		return loadClass(className, true);
	}

	public synchronized Class loadClass(String className, boolean resolveIt)
			throws ClassNotFoundException {

		// The check below uses the loaded class's own name, not the requested string. A failure
		// from the parent loader propagates unchanged.
		Class clazz = getClass().getClassLoader().loadClass(className);

		// check, whether we can allow class to be used in expressions
		if (!classAllowed(clazz.getName())) {
			throw new ClassNotFoundException(className);
		}
		return clazz;
	}
}
