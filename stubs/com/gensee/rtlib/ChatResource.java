package com.gensee.rtlib;

import android.content.Context;

/**
 * Stands in for the Gensee SDK's chat resources, which this program does not use.
 */
public class ChatResource {
	public static void initChatResource(Context context) {
		// No chat here, so there is nothing to load.
	}
}
