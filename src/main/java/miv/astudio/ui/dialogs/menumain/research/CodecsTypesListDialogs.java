/*
 * Lists the distinct video and audio media types supported by any codec on the device, and opens a
 * per-type dialog of encoders and decoders when one is picked.
 */
package miv.astudio.ui.dialogs.menumain.research;

import android.media.MediaCodecInfo;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.core.encoders.CodecsInfo;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;

public class CodecsTypesListDialogs extends DialogFragmentEx
{
	private void addByType(int msg, String type, List<MediaCodecInfo> listCodecs)
	{
		// Types are lower-cased before the duplicate check, so case variants from different codecs
		// appear once, in first-seen order.
		HashSet<String> checkDuplicate = new HashSet<>();
		LinkedList<String> listAdd = new LinkedList<>();
		LinkedList<String> finalList = new LinkedList<>();
		for (MediaCodecInfo mediaCodecInfo : listCodecs)
		{
			String[] arr = mediaCodecInfo.getSupportedTypes();
			for (String string : arr)
			{
				string = string.toLowerCase();
				if (string.startsWith(type+"/") && !checkDuplicate.contains(string))
				{
					checkDuplicate.add(string);
					// listAdd holds the display labels and finalList the raw types at the same
					// indexes, so the chosen index maps back to the raw type.
					listAdd.add("   " + modifMediaType(string));
					finalList.add(string);
				}
			}
		}
		addTextView(A.s(msg)+":");
		addChoiceListView(listAdd, i -> show(MediaTypeInfoDialogs.class, finalList.get(i)));
	}

	/**
	 * Keeps the text after the first slash in upper case and adds common aliases, e.g. "video/avc"
	 * becomes "AVC (H264)" and "video/x-vnd.on2.vp8" becomes "VP8"; with no slash the whole string
	 * is kept.
	 */
	public static String modifMediaType(String str)
	{
		String string = str.substring(str.indexOf("/")+1).toUpperCase();
		if (string.equals("AVC"))
		{
			string += " (H264)";
		}
		else if (string.equals("HEVC"))
		{
			string += " (H265)";
		}
		else if (string.startsWith("X-VND.ON2."))
		{
			string = string.substring(10);
		}
		return string;
	}

	@Override
	public void build()
	{
		List<MediaCodecInfo> listCodecs = CodecsInfo.getAllCodecs();
		addByType(R.string.video, "video", listCodecs);
		addSpace();
		addByType(R.string.audio, "audio", listCodecs);
		buildChild(R.string.codecs_info);
	}
}
