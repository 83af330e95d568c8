/*
 * The basic column ends. Only the two space kinds count a space, so TAB, SQUARE_BRACKET_END and
 * EOL add nothing to a combo's total.
 */
package io.cyrizo.entity;

public enum SingleDynamicDelimiter implements DynamicDelimiter {
	SPACE_1(1), CONSECUTIVE_SPACES(1), TAB(0), SQUARE_BRACKET_END(0), EOL(0);

	private int spaceCount;

	private SingleDynamicDelimiter(int spaceCount) {
		this.spaceCount = spaceCount;
	}

	@Override
	public int getSpaceCount() {
		return spaceCount;
	}
}
