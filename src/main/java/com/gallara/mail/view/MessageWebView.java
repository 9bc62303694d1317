/*
 * A WebView set up to show a mail message. configureWebView applies scrolling, zoom, caching,
 * layout and script settings. loadHtmlWithInlineImages wraps a body in a minimal HTML page,
 * replaces each cid: reference to an inline part with a base64 data URL, and loads the result from
 * the string.
 */
package com.gallara.mail.view;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;

import com.gallara.mail.a.message.InlinePart;

import java.util.Iterator;
import java.util.List;

public class MessageWebView extends WebView
{
	public MessageWebView(Context context)
	{
		super(context);
	}

	public MessageWebView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public MessageWebView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/**
	 * Get WebView ready to show a message
	 */
	@SuppressWarnings("deprecation")
	public final void configureWebView()
	{
		setVerticalScrollBarEnabled(true);
		setVerticalScrollbarOverlay(true);
		setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		setLongClickable(true);
		WebSettings settings = getSettings();
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		settings.setUseWideViewPort(true);

		// Zoom buttons are shown only on devices without multitouch, where pinching is not
		// available; this setting exists only from Honeycomb on.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
		{
			PackageManager pm = getContext().getPackageManager();
			boolean multiTouch = pm.hasSystemFeature("android.hardware.touchscreen.multitouch")
								|| pm.hasSystemFeature("android.hardware.faketouch.multitouch.distinct");
			getSettings().setDisplayZoomControls(!multiTouch);
		}

		// Scripts stay disabled, so script in a message body does not run.
		settings.setJavaScriptEnabled(false);
		settings.setLoadsImagesAutomatically(true);
		settings.setRenderPriority(RenderPriority.HIGH);
		settings.setLayoutAlgorithm(LayoutAlgorithm.NARROW_COLUMNS);
		// The over-scroll mode call is available only from Gingerbread on.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD)
		{
			setOverScrollMode(OVER_SCROLL_NEVER);
		}
	}

	/**
	 * Wraps the body in an html document, replaces the cid references of
	 * inline parts with base64 data urls and loads the result.
	 * @param body
	 * @param inlinePartList
	 */
	public final void loadHtmlWithInlineImages(String body, List inlinePartList)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<html>");
		sb.append("<head>");
		// The device-width viewport tag works with the wide viewport setting to lay the page out
		// at screen width.
		sb.append("<meta name=\"viewport\" content=\"width=device-width\"/>");
		sb.append("</head>");
		sb.append("<body>");
		sb.append(body);
		sb.append("</body>");
        sb.append("</html>");
        
        String fullBody = sb.toString();
		
        // substitute in inline images
        Iterator<InlinePart> inlinePartIterator = inlinePartList.iterator();
        while (inlinePartIterator.hasNext())
        {
        	InlinePart inlinePart = inlinePartIterator.next();
			// For example, an image/png part with content id abc turns cid:abc into
			// data:image/png;base64, followed by its encoded bytes.
			String contentString = "data:" + inlinePart.getContentType() + ";base64," + inlinePart.encodeBase64();
			// String.replace swaps every occurrence, so an image referenced twice is embedded
			// twice; an id that does not appear leaves the page unchanged.
			fullBody = fullBody.replace("cid:" + inlinePart.contentId, contentString);	
        }
        
        // Loads the assembled string declared as utf-8 HTML, with a null history URL.
        loadDataWithBaseURL("http://", fullBody, "text/html", "utf-8", null);
	}
}
