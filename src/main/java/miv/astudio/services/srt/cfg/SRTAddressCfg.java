/*
 * Holds one SRT connection entry: its caller, listener or rendezvous mode, remote address, port,
 * latency, stream id, passphrase, name and an id assigned by the address book. It can copy itself
 * field by field and build a display label that shows the local IP address for listener and
 * rendezvous modes.
 */
package miv.astudio.services.srt.cfg;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.common.Dupable;
import miv.astudio.common.net.NetUtil;

public class SRTAddressCfg implements Dupable<SRTAddressCfg>
{
	public static final transient    int     DEF_PORT                  = 5000;
	public static final transient    int     DEF_LATENCY               = 1000;

	public static final transient    int     MODE_CLIENT               = 0;
	public static final transient    int     MODE_LISTENER             = 1;
	public static final transient    int     MODE_RENDEZVOUS           = 2;

	/**
	 * Indexed directly by the mode value, so the MODE_ constants must stay 0, 1 and 2 in this
	 * order.
	 */
	public static final transient    int []  MODES_NAMES               = {
			                                                              R.string.caller,
			                                                              R.string.listener,
			                                                              R.string.rendezvous
	                                                                  };
	/*-------------------------------------------------------------------------------*/
	private                          int       mode                     = MODE_CLIENT;
	private                          int       port                     = DEF_PORT;
	private                          int       latency                  = DEF_LATENCY;
	/**
	 * -1 marks an entry that the address book's add has not yet numbered.
	 */
	private                          int       id                       = -1;
	private                          String    name                     = "";
	private                          String    address                  = "";
	private                          String    password                 = "";
	private                          String    stream                   = "";
	/*-------------------------------------------------------------------------------*/

	public void     setName(String name)
	{
		this.name = name;
	}
	public String getName()
	{
		return name;
	}

	public int   getId()
	{
		return id;
	}
	public void  setId(int id)
	{
		this.id = id;
	}

	public void setAddress(String address)
	{
		this.address = address;
	}
	public String getAddress()
	{
		return address;
	}

	public void setStreamId(String stream)
	{
		this.stream = stream;
	}
	public String getStreamId()
	{
		return stream;
	}

	public void setPassphrase(String passphrase)
	{
		this.password = passphrase;
	}
	public String getPassphrase()
	{
		return this.password;
	}

	public int   getPort()
	{
		return port;
	}
	public void  setPort(int port)
	{
		this.port = port;
	}
	public int   getLatency()
	{
		return latency;
	}
	public void  setLatency(int latency)
	{
		this.latency = latency;
	}

	/**
	 * MODE_CLIENT
	 * MODE_LISTENER
	 * MODE_RENDEZVOUS
	 *
	 */
	public int   getMode(){ return mode; }
	public void  setMode(int mode){ this.mode=mode; }


	/**
	 * Copies every field, id included, so an entry made by dup compares equal to its source.
	 */
	public void set(SRTAddressCfg item)
	{
		name     = item.name;
		id       = item.id;
		address  = item.address;
		port     = item.port;
		mode     = item.mode;
		latency  = item.latency;
		password = item.password;
		stream   = item.stream;
	}


	@Override
	public SRTAddressCfg dup()
	{
		SRTAddressCfg  item = new SRTAddressCfg();
		item.set(this);
		return item;
	}


	/**
	 * Takes an SRTAddressCfg rather than Object, so it overloads equals; all eight fields,
	 * including id, must match.
	 */
	public boolean equals(SRTAddressCfg item)
	{
		return item.id       == this.id && 
		       item.mode     == mode     &&
		       item.port     == port     &&
		       item.latency  == latency  &&
		       item.name     .equals(name)     &&
		       item.address  .equals(address)  &&
		       item.password .equals(password) &&
		       item.stream   .equals(stream);	
	}


	public boolean isMode(int mode)
	{
		return mode == this.mode;
	}

	public String getLabel()
	{
		/*-----------------------*/
        String result   = "";
        // A mode outside 0 to 2 makes this index throw ArrayIndexOutOfBoundsException.
        String mode_str = A.s(MODES_NAMES[mode]);
		/*-----------------------*/
        result = name;
        // The space follows the name only when the name is non-empty.
        if(result.length() > 0) result += " ";
        result += mode_str + " ";
        // Rendezvous prints the local IP and port, then the else branch below adds the remote
        // address and port; e.g. name "A", port 5000 gives "A <rendezvous text> <local ip>:5000
        // <address>:5000".
        if(isMode(SRTAddressCfg.MODE_RENDEZVOUS))
        {
	        result += NetUtil.findLocalIPAddress();
	        result += ":" + port + " ";
        }
        // Listener shows only the local IP; caller and rendezvous show the remote address.
        if(isMode(SRTAddressCfg.MODE_LISTENER))
        {
	        result += NetUtil.findLocalIPAddress();
        }else{
	        result += address;
        }
        result += ":" + port;
        return result;
	}
}
