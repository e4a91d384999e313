/*
 * Takes a media type string as argument and lists the encoders and decoders that support it.
 * Picking a codec opens a text dialog with that codec's details.
 */
package miv.astudio.ui.dialogs.menumain.research;

import android.media.MediaCodecInfo;

import java.util.LinkedList;
import java.util.List;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.core.encoders.CodecsInfo;
import miv.astudio.ui.dialogs.common.WidthTextViewDialog;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;

public class MediaTypeInfoDialogs extends DialogFragmentEx
{
	@Override
	public void build()
	{
		List<MediaCodecInfo> listEncoders = CodecsInfo.getAllEncoders(getParams().getStr());
		LinkedList<String> listEncodersStr = new LinkedList<>();
		for (MediaCodecInfo encoder : listEncoders)
		{
			listEncodersStr.add("   " + encoder.getName());
		}
		// Each section, with its heading, appears only when at least one codec exists, so a type
		// may show only encoders or only decoders.
		if (listEncodersStr.size() > 0)
		{
			addTextView(A.s(R.string.encoders)+":");
			// The lambda captures listEncoders, so the choice index maps to the same codec whose
			// name was shown.
			addChoiceListView(listEncodersStr, i -> show(WidthTextViewDialog.class, CodecsInfo.getCodecInfo(listEncoders.get(i))));
		}
		List<MediaCodecInfo> listDecoders = CodecsInfo.getAllDecoders(getParams().getStr());
		LinkedList<String> listDecodersStr = new LinkedList<>();
		for (MediaCodecInfo decoder : listDecoders)
		{
			listDecodersStr.add("   " + decoder.getName().trim());
		}
		if (listDecodersStr.size() > 0)
		{
			addSpace();
			addTextView(A.s(R.string.decoders)+":");
			addChoiceListView(listDecodersStr, i -> show(WidthTextViewDialog.class, CodecsInfo.getCodecInfo(listDecoders.get(i))));
		}
		// The title uses the short display form, e.g. "video/hevc" shows as "HEVC (H265)".
		buildChild(CodecsTypesListDialogs.modifMediaType(getParams().getStr()));
	}
}
