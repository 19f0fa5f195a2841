// Stands in for the velteRa editor plug-in (com.veltera.plugins.editor), which is not available.
package com.veltera.plugins.editor.util;

import java.util.Set;

/**
 * Checks Java package names.
 */
public class PackageName {

	public static final int VALID = 0;
	public static final int INVALID = 1;

	private static final Set<String> KEYWORDS = Set.of("abstract", "assert", "boolean", "break", "byte", "case",
			"catch", "char", "class", "const", "continue", "default", "do", "double", "else", "enum", "extends",
			"final", "finally", "float", "for", "goto", "if", "implements", "import", "instanceof", "int",
			"interface", "long", "native", "new", "package", "private", "protected", "public", "return", "short",
			"static", "strictfp", "super", "switch", "synchronized", "this", "throw", "throws", "transient", "try",
			"void", "volatile", "while", "_", "true", "false", "null");

	/**
	 * Returns INVALID when name is empty or one of its dot-separated segments is empty, is not a
	 * Java identifier or is a Java keyword, else VALID.
	 */
	public static int check(String name) {
		for (String segment : name.split("\\.", -1)) {
			if (segment.isEmpty() || KEYWORDS.contains(segment)
					|| !Character.isJavaIdentifierStart(segment.charAt(0))) {
				return INVALID;
			}
			for (int i = 1; i < segment.length(); i++) {
				if (!Character.isJavaIdentifierPart(segment.charAt(i))) {
					return INVALID;
				}
			}
		}
		return VALID;
	}
}
