/*
 * Builds an insertion-ordered Gson LinkedTreeMap through chained add calls; get returns the live
 * map itself, so later adds appear in it.
 */
package miv.astudio.common.objs;

import com.google.gson.internal.LinkedTreeMap;

public class Tree {
   private LinkedTreeMap<String,Object> tree=new LinkedTreeMap<String, Object>();
   public Tree(){
   }

    public Tree(String name, Object obj){
        tree.put(name,obj);
    }

    public Tree add(String name,Object obj){
        tree.put(name,obj);
        return this;
    }

    public LinkedTreeMap<String, Object> get() {
        return tree;
    }
}
