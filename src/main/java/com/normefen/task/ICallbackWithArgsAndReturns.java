/*
 * Callback taking and returning string-keyed maps; HttpRestfulTask ignores the returned map.
 */
package com.normefen.task;

import java.util.Map;

public interface ICallbackWithArgsAndReturns {
	public Map<String, Object> execute(Map<String, Object> args);
}
