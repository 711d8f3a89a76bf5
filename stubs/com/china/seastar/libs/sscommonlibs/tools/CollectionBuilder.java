// Stand-in for the maker's common library (com.china.seastar.libs.sscommonlibs), which can't be had:
// only the members that ScriptRender calls.
package com.china.seastar.libs.sscommonlibs.tools;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CollectionBuilder {

	public static <K,V> Map<K,V> newHashMap(int size){
		return new HashMap<>(size);
	}

	public static SetBuilder setBuilder(){
		return new SetBuilder();
	}

	public static class SetBuilder {
		private final Set<Object> set = new HashSet<>();

		public SetBuilder add(Object value){
			set.add(value);
			return this;
		}

		@SuppressWarnings("unchecked")
		public <T> Set<T> getSet(){
			return (Set<T>) set;
		}
	}
}
