package com.syronia.mediaconverter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Launcher screen: one button per kind that Options knows; a tap starts Options with that kind as
 * the "type" extra. Also names the store this build is for.
 */
public class MediaConverter extends Activity {
	public static final int GOOGLE_PLAY = 0;
	public static final int AMAZON = 1;
	public static int STORE = GOOGLE_PLAY;
	public static boolean amazon = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
	}

	/**
	 * Each button's tag is its kind: "video", "image", "audio", "document", "ebook" or "archive".
	 */
	public void choose(View v) {
		Intent intent = new Intent(this, Options.class);
		intent.putExtra("type", (String) v.getTag());
		startActivity(intent);
	}
}
