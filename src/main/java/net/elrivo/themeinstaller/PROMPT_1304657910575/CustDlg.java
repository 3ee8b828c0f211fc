/*
 * Builds the installer's popup from resource ids. The Builder collects an icon, a message or a
 * custom view, two button labels with their listeners, and a cancel listener, and create() fills a
 * freshly inflated custdlg layout from them. An id of zero for the icon or the message leaves that
 * part of the layout as inflated. A custom view takes precedence over the message. Each button
 * goes through setButton, which hides a button that has no listener, and otherwise hands the
 * listener the dialog itself together with BUTTON_POSITIVE or BUTTON_NEGATIVE.
 */
package net.elrivo.themeinstaller.PROMPT_1304657910575;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The installer's dialog: layout custdlg in style ThemePopupDlg, an icon, a message or a view of
 * its own, and up to two buttons.
 */
public class CustDlg extends Dialog
{
	public CustDlg(Context context)
	{
		super(context, R.style.ThemePopupDlg);
		// The layout is set in the constructor so that create() can look up popupicon, content,
		// message and both buttons right after construction; without it every findViewById there
		// returns null.
		setContentView(R.layout.custdlg);
	}

	public static class Builder
	{
		private final Context mContext;
		private int mMessage;
		private int mIcon;
		private View mContentView;
		private int mPositiveText;
		private int mNegativeText;
		private DialogInterface.OnClickListener mPositiveListener;
		private DialogInterface.OnClickListener mNegativeListener;
		private DialogInterface.OnCancelListener mCancelListener;

		public Builder(Context context)
		{
			mContext = context;
		}

		public Builder setMessage(int message)
		{
			mMessage = message;
			return this;
		}

		public Builder setIcon(int icon)
		{
			mIcon = icon;
			return this;
		}

		/** The view is shown in place of the message. */
		public Builder setContentView(View view)
		{
			mContentView = view;
			return this;
		}

		public Builder setPositiveButton(int text, DialogInterface.OnClickListener listener)
		{
			mPositiveText = text;
			mPositiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(int text, DialogInterface.OnClickListener listener)
		{
			mNegativeText = text;
			mNegativeListener = listener;
			return this;
		}

		public Builder setOnCancelListener(DialogInterface.OnCancelListener listener)
		{
			mCancelListener = listener;
			return this;
		}

		public CustDlg create()
		{
			final CustDlg dlg = new CustDlg(mContext);
			if (mIcon != 0)
				((ImageView) dlg.findViewById(R.id.popupicon)).setImageResource(mIcon);
			if (mContentView != null)
			{
				FrameLayout content = dlg.findViewById(R.id.content);
				// The content frame's children are removed first, so the custom view replaces what
				// the layout put there instead of being stacked beside it.
				content.removeAllViews();
				content.addView(mContentView);
			}
			else if (mMessage != 0)
			{
				((TextView) dlg.findViewById(R.id.message)).setText(mMessage);
			}
			setButton(dlg, R.id.okBtn, mPositiveText, mPositiveListener, DialogInterface.BUTTON_POSITIVE);
			setButton(dlg, R.id.cancelBtn, mNegativeText, mNegativeListener, DialogInterface.BUTTON_NEGATIVE);
			dlg.setOnCancelListener(mCancelListener);
			return dlg;
		}

		/** A button whose listener was not set is not shown. */
		private static void setButton(final CustDlg dlg, int id, int text,
				final DialogInterface.OnClickListener listener, final int which)
		{
			Button btn = dlg.findViewById(id);
			// Only the listener decides visibility. A label set without a listener still leaves
			// the button GONE, which is how one-button dialogs are made.
			if (listener == null)
			{
				btn.setVisibility(View.GONE);
				return;
			}
			btn.setText(text);
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The click is not turned into a dismiss here, so the dialog stays open until
					// the listener dismisses it or ends the activity.
					listener.onClick(dlg, which);
				}
			});
		}
	}
}
