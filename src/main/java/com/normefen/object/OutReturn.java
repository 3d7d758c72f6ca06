package com.normefen.object;

/// <summary>
/// OutReturn 包装类
/// </summary>
public class OutReturn<T> {
	private T ret = null;
	public T get(){
		return this.ret;
	}
	
	public void set(T ret){
		this.ret = ret;
	}
}
