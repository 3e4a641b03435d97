package com.tordetix.core.script;

/**
 * One module of a .gtl file. functionTable holds three ints a function: args << 16 | locals, code
 * start and code end. imports[0] is the module itself.
 */
public class ScriptModule {
	public int[] globals;
	public int[] functionTable;
	public byte[] code;
	public ScriptModule[] imports;
}
