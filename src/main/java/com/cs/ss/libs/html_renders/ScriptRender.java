/*
 * Renders named templates by running a JavaScript template script in a `ScriptEngine`, keeping one
 * renderer per template folder. The constructor compiles the listed base scripts from the
 * classpath once. It then builds `engineCount` separate binding slots, each with its own globals
 * and its own built copy of every template. `render` picks a slot round-robin, locks it, passes
 * the input in as JSON and evaluates the template's render call. `buildTmplRunner` and
 * `addTmplInstance` rebuild or add templates on the slots, taking the same per-slot lock so a
 * build never overlaps a render on that slot.
 */
package com.cs.ss.libs.html_renders;

import com.china.seastar.libs.sscommonlibs.tools.CollectionBuilder;
import com.china.seastar.libs.sscommonlibs.tools.FileHelper;
import com.china.seastar.libs.sscommonlibs.tools.StringHelper;
import com.cs.ss.libs.html_renders.test.Tester1;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public class ScriptRender {

	public static final String RENDER_SCRIPT_KEY = "scripts";
	public static final String RENDER_CONCURRENCY_KEY  = "concurrency";
	public static final String RENDER_SCRIPT_DELIMER  = ",";
	public static final String RENDER_TEMPLATE_PREFIX = ".tpl";
	public static final String SCRIPT_KEY_TMPL_NAME = "${template}";
	public static final String SCRIPT_KEY_INPUT_NAME_STATIC = "input";
	public static final int INIT_FIELD_COUNT = 5;
	public static final int INIT_CONCURRENT_COUNT = 12;
	
	private static final Map<String,ScriptRender> instances = new ConcurrentHashMap<>();
	/**
	 * With the placeholder replaced by, say, `test1`, this becomes `var
	 * res=JSON.parse(input);test1.render(res)`, so the template name must be a valid JavaScript
	 * identifier.
	 */
	private static final String ACTION_CODE = "var res=JSON.parse("+SCRIPT_KEY_INPUT_NAME_STATIC+");"+SCRIPT_KEY_TMPL_NAME+".render(res)";
	/**
	 * Needs the base scripts to have made `window.jsrender` available in the slot, and stores the
	 * built template in a global named after the template.
	 */
	private static final String BUILD_CODE = "var "+SCRIPT_KEY_TMPL_NAME+"=window.jsrender.templates(tpName,tmpl)";
	
	private static final Set<String> SYSTEM_PROPERTY_KEYS = CollectionBuilder.setBuilder().add(RENDER_SCRIPT_KEY).add(RENDER_CONCURRENCY_KEY).getSet();
	
	/**
	 * Double-checked creation keeps one renderer per `basePos`; a later call with the same folder
	 * returns the existing renderer and ignores the properties it is given. Construction failures
	 * are rethrown as `IllegalArgumentException`.
	 */
	public static ScriptRender createHtmlRender(String basePos,Properties initProperties){
		if(basePos==null || initProperties==null){
			throw new IllegalArgumentException("需要提供模板存储地址和配置");
		}
		if(!instances.containsKey(basePos)){
			synchronized(ScriptRender.class){
				if(!instances.containsKey(basePos)){
					ScriptEngineManager engineManager = new ScriptEngineManager();
					try {
						instances.put(basePos, new ScriptRender(engineManager,basePos,initProperties));
					} catch (Exception e) {
						e.printStackTrace();
						throw new IllegalArgumentException("无法创建脚本解析器",e);
					}
				}
			}
		}
		return instances.get(basePos);
	}
	
	final String basePos;
	final AtomicInteger SEQUENCE ;
	final int engineCount;
	private volatile Set<String> tmplNames = ConcurrentHashMap.newKeySet();
	private Bindings[] bindings;
	private final ScriptEngine engine;
	private ScriptRender(ScriptEngineManager engineManager, String basePos, Properties initProperties) throws ScriptException, IOException{
		this.basePos = basePos;
		String jsURL = initProperties.getProperty(RENDER_SCRIPT_KEY);
		if(jsURL==null){
			throw new IllegalArgumentException("未提供渲染脚本");
		}
		String[] baseScripts = jsURL.split(RENDER_SCRIPT_DELIMER);
		String concurrency = initProperties.getProperty(RENDER_CONCURRENCY_KEY);
		// A non-numeric `concurrency` value makes `parseInt` throw a `NumberFormatException`,
		// which `createHtmlRender` wraps.
		engineCount  = concurrency==null?INIT_CONCURRENT_COUNT:Integer.parseInt(concurrency);
		this.engine = engineManager.getEngineByExtension("js");
		this.bindings = new Bindings[engineCount];
		Map<String,CompiledScript> scripts = new LinkedHashMap<>();
		for(String s : baseScripts){
			// Each name in `scripts` is a classpath resource; a name that is not found yields
			// null, and the reader constructor then throws.
			InputStream res = ScriptRender.class.getClassLoader().getResourceAsStream(s);
			try(BufferedReader rd = new BufferedReader(new InputStreamReader(res))){
				Compilable compilable = ((Compilable)engine);
				CompiledScript compiledScript = compilable.compile(rd);
				scripts.put(s, compiledScript);
			}
		}
		
		for(int i = 0 ; i < engineCount ; i++){
			Bindings bindings = engine.createBindings();
			Map<String, Object> window = CollectionBuilder.newHashMap(initProperties.size()+INIT_FIELD_COUNT);
			this.bindings[i] = bindings;
			Set<String> set = initProperties.stringPropertyNames();
			for(String s : set){
				// Properties starting with `_` become top-level script globals, and the rest,
				// other than `scripts` and `concurrency`, become fields of the `window` map.
				if(s.startsWith("_")){
					bindings.put(s, initProperties.getProperty(s));
				}else if(!SYSTEM_PROPERTY_KEYS.contains(s)){
					window.put(s, initProperties.getProperty(s));
				}
			}
			bindings.put("window",window);
			
			Set<String> scriptKeys = scripts.keySet();
			// Each slot gets its own copy of globals, so every base script is evaluated once per
			// slot, in the order listed in "scripts".
			for(String s : scriptKeys){
				CompiledScript compiledScript = scripts.get(s);
				compiledScript.eval(bindings);
			}
			System.out.println(bindings);
			// Reads the template folder once for each slot, so each slot holds its own built copy
			// of every template.
			buildTmplRunner(i);
		}
		
		// The counter is created only after every slot is built; it drives the round-robin slot
		// choice in `render`.
		SEQUENCE = new AtomicInteger(0);
	}
	
	/**
	 * If the folder is missing, nothing is built and the current name set is kept. Otherwise the
	 * name set is replaced, then refilled as each template builds. A file that fails to read or
	 * compile is printed and skipped.
	 */
	public final synchronized void buildTmplRunner(int i){
		File baseFolder = new File(basePos);
		if(baseFolder.exists()){
			File[] files = baseFolder.listFiles(new FileFilter(){
				@Override
				public boolean accept(File af) {
					String name = af.getName();
					System.out.println("name:"+name) ;
					return af.canRead() && name.endsWith(RENDER_TEMPLATE_PREFIX);
				}
			});
			tmplNames = ConcurrentHashMap.newKeySet(files.length);
			for(File af : files){
				// The name is the file name with `.tpl` removed, so `test1.tpl` registers the
				// template `test1`.
				String name = af.getName().replace(RENDER_TEMPLATE_PREFIX, "");
				try{
					String t =  FileHelper.readAllTextFile(af);
					buildTmplRunnerInstance(t, name, i);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
	}
	
	private void buildTmplRunnerInstance(String tmpl,String name,int i) throws ScriptException{
		// Takes the slot's lock, as render does, so a template is never built on a slot while it renders.
		synchronized(bindings[i]){
			bindings[i].put("tmpl", tmpl);
			bindings[i].put("tpName", name);
			String str = BUILD_CODE.replace(SCRIPT_KEY_TMPL_NAME, name);
			System.out.println("building:"+str);
			engine.eval(str,bindings[i]);
		}
		tmplNames.add(name);
	}
	
    /**
     * Builds on every slot, so the template can be rendered whichever slot `render` picks. An
     * existing name is overwritten by the new global.
     */
    public final synchronized void addTmplInstance(String tmpl,String name) throws ScriptException{
		for(int i = 0 ; i < engineCount ; i++){
			buildTmplRunnerInstance(tmpl,name,i);
		}
	}
	
	public String render(String tmpl,Object input) throws ScriptException{
	   // Only names recorded by a successful build are accepted; anything else throws
	   // `IllegalArgumentException`.
	   if(tmplNames.contains(tmpl)){
		 //轮流选取一组绑定，超出数量后归零
		 int seq = SEQUENCE.getAndIncrement();
		 // When the counter passes the last slot, it is reset to zero, provided no other thread
		 // has moved it since, and then drawn again. Example with 12 slots: the draw returns 12
		 // and leaves 13, `compareAndSet(13, 0)` resets it, and the next draw returns 0.
		 while(seq>=engineCount){
			 SEQUENCE.compareAndSet(seq+1, 0);
			 seq = SEQUENCE.getAndIncrement();
		 }
		 System.out.println("seq:"+seq);
        // The input crosses into the script as a JSON string and is parsed back by `JSON.parse`
        // inside `ACTION_CODE`.
        String s = StringHelper.JsonHelper.toJson(input);
		System.out.println("json str:"+s);
		String str = ACTION_CODE.replace(SCRIPT_KEY_TMPL_NAME, tmpl);
		System.out.println("run:"+str);
		synchronized(bindings[seq]){
			bindings[seq].put(SCRIPT_KEY_INPUT_NAME_STATIC, s);
			Object eval = engine.eval(str, bindings[seq]);
		    // A null script result is returned as an empty string.
		    return eval==null?"":eval.toString();
		}
	   }else{
		  throw new IllegalArgumentException("未找到模板"+tmpl);
	   }
	}
	
	/**
	 * Load check: seven threads share one renderer for the given or default folder and each
	 * renders `test1` 1000 times with random names.
	 */
	public static void main(String[] args) throws ScriptException {
		Properties p = new Properties() ;
		p.put(RENDER_SCRIPT_KEY, "jsrender.js");
		final String basePos=args.length>0?args[0]:"D:\\personal\\documents\\project\\workings\\203.0.113.10\\common_libs\\SSlib5\\renders\\testTemplate";
		long start = System.currentTimeMillis();
		System.out.println("finish build engine in "+(System.currentTimeMillis()-start));
		for(int i = 0 ; i < 7 ; i++){
			new Thread(new Runnable(){
				@Override
				public void run() {
					ScriptRender htmlRender = createHtmlRender(basePos,p);
					long start = System.currentTimeMillis();
					for(int i = 0 ; i < 1000 ; i++){
						String res1=null,res2 = null;
						try {
							res1 = htmlRender.render("test1", new Tester1(StringHelper.RandomStringHelper.randomName()));
						} catch (ScriptException e) {
							e.printStackTrace();
						}
						
						System.out.println(res1);
						System.out.println(res2);
					}
					System.out.println("all finished in "+(System.currentTimeMillis()-start));
				}
			} ).start();
		}
		System.out.println("finish all render in "+(System.currentTimeMillis()-start));
	}
}
