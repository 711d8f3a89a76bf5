// Stand-in for the maker's common library (com.china.seastar.libs.sscommonlibs), which can't be had:
// only the members that ScriptRender calls; JSON is handed on to Gson.
package com.china.seastar.libs.sscommonlibs.tools;

import com.google.gson.Gson;

import java.util.concurrent.ThreadLocalRandom;

public class StringHelper {

	public static class JsonHelper {
		private static final Gson GSON = new Gson();

		public static String toJson(Object value){
			return GSON.toJson(value);
		}
	}

	public static class RandomStringHelper {
		private static final String LETTERS = "abcdefghijklmnopqrstuvwxyz";

		/** A short random name: a capital letter and five small ones. */
		public static String randomName(){
			ThreadLocalRandom random = ThreadLocalRandom.current();
			StringBuilder name = new StringBuilder();
			for(int i = 0 ; i < 6 ; i++){
				char c = LETTERS.charAt(random.nextInt(LETTERS.length()));
				name.append(i==0?Character.toUpperCase(c):c);
			}
			return name.toString();
		}
	}
}
