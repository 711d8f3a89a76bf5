package com.cs.ss.libs.html_renders.test;

/**
 * Input that ScriptRender.main renders with template test1: its JSON carries the name.
 */
public class Tester1 {

	/**
	 * Gson also writes private fields, so templates read this as {{:name}}.
	 */
	private final String name;

	public Tester1(String name){
		this.name = name;
	}
}
