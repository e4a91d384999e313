/*
 * Pairs a source with the list of layer items it feeds. The type is read once from getParams() at
 * construction, so the params must already be available then.
 */
package miv.astudio.modules.sources;

import java.util.LinkedList;

public class SourceItem {

    private final SourceI sourceI;
    private final LinkedList<SourceLayerItem> callbackVideoSilkList = new LinkedList<>();
    private final String type;

    public SourceItem(SourceI sourceI){
        this.sourceI = sourceI;
        this.type = sourceI.getParams().getType();
    }

    public String getType() {
        return type;
    }

    public LinkedList<SourceLayerItem> getSourceBackItemList()
    {
        // Returns the list itself, not a copy, so changes made by callers affect this item.
        return callbackVideoSilkList;
    }

    public SourceI getSourceI(){
        return sourceI;
    }

}
