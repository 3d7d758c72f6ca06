/*
 * Holds two values of independent types, fixed at construction and read back through getValue1 and
 * getValue2.
 */
package com.normefen.object;

/// <summary>
/// Tuple 两个值的组
/// </summary>
public class Tuple<T1, T2> {
	private T1 value1;
	private T2 value2;

	public Tuple(T1 value1, T2 value2) {
		this.value1 = value1;
		this.value2 = value2;
	}

	public T1 getValue1() {
		return this.value1;
	}

	public T2 getValue2() {
		return this.value2;
	}
}
