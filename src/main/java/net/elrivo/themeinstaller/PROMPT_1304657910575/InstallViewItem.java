/*
 * A horizontal row that inflates the installviewitem layout into itself and shows one install step
 * as a status text and an icon. setText changes the wording, and setMode recolors the text and
 * swaps the icon for the standby, install or complete state, using the state constants below.
 */
package net.elrivo.themeinstaller.PROMPT_1304657910575;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class InstallViewItem extends LinearLayout
{
	private static final String TAG = "ELRIVO_ThemeInstaller";
	
	// 설치 상태값들
	public static final int STATE_STANDBY = 0;
	public static final int STATE_INSTALL = 1;
	public static final int STATE_COMPLETE = 2;
	
	public InstallViewItem(Context context)
	{
		// Delegating here means both constructors inflate the same layout and set the same
		// orientation.
		this(context, null);
	}

	public InstallViewItem(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(HORIZONTAL);

		// 항목 레이아웃을 이 뷰에 붙인다
		final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With attachToRoot true the inflated views become children of this row, which is why
		// setText and setMode can find them with findViewById.
		inflater.inflate(R.layout.installviewitem, this, true);
		setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
	}
	
	public void setText(String text)
	{
		// The view is looked up on every call; if the layout has no statetext view the call does
		// nothing.
		TextView sText = this.findViewById(R.id.statetext);
		// NULL 체크 및 텍스트 지정		
		if ( sText != null )
			sText.setText(text);
	}
	
	public void setMode(int mode)
	{
		
		TextView sText = this.findViewById(R.id.statetext);
		ImageView sImg = this.findViewById(R.id.stateimg);
		// NULL 체크 및 텍스트 지정		
		if ( sText != null && sImg != null)
		{
			// A mode other than 0, 1 or 2 leaves the color and icon unchanged and logs nothing.
			switch(mode)
			{
			case STATE_STANDBY :
				sText.setTextColor(getResources().getColor(R.color.standby));
				sImg.setImageResource(R.drawable.standby);
				break;
			case STATE_INSTALL :
				sText.setTextColor(getResources().getColor(R.color.install));
				sImg.setImageResource(R.drawable.install);
				break;
			case STATE_COMPLETE:
				sText.setTextColor(getResources().getColor(R.color.complete));
				sImg.setImageResource(R.drawable.complete);
				break;
			}
		}
		else
		{
			// Reached only when one of the two views is missing from the inflated layout.
			Log.e(TAG, "InstallViewItem setMode : text is null or image is null");
		}
	}
}
