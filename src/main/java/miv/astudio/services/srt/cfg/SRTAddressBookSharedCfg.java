/*
 * Keeps address entries in a list wrapped by Collections.synchronizedList and gives each added
 * entry an id one above the largest id present, which getById then searches for.
 */
package miv.astudio.services.srt.cfg;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class SRTAddressBookSharedCfg
{
	private            List<SRTAddressCfg> address     = Collections.synchronizedList(new LinkedList<SRTAddressCfg>());
	/*-------------------------------------------------------------------------------*/

	public void add(SRTAddressCfg item)
	{ 
		/* Find maximum item id */
		int max_id = 0;
		for(SRTAddressCfg it : address)
		{
			if(max_id < it.getId()) max_id = it.getId();
		}
		// An empty list gives id 1, and ids 3 and 7 give 8, so ids freed below the maximum are not
		// reused.
		max_id+=1;
		item.setId(max_id);
		address.add(item); 
	}

	public void remove(SRTAddressCfg item){ address.remove(item); }
	public List<SRTAddressCfg> getAddressBookList(){ return address;}

	public SRTAddressCfg getById(int id)
	{
		for(SRTAddressCfg it : address)
		{
			if(it.getId() == id) return it;
		}
		return null;
	}
}
