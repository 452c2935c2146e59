/*
 * Pages through a message's media, creating one fragment per media item according to its type.
 * FragmentPagerAdapter calls getItem only for a position whose fragment it does not already hold,
 * and the page count equals the size of the media list.
 */
package in.priravex.app.broadcast.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;

import in.priravex.app.broadcast.fragments.AudioFragment;
import in.priravex.app.broadcast.fragments.BaseFragment;
import in.priravex.app.broadcast.fragments.ImageFragment;
import in.priravex.app.broadcast.fragments.LocationFragment;
import in.priravex.app.broadcast.fragments.VideoFragment;
import in.priravex.app.message.MediaFactory;
import in.priravex.app.message.models.ChannelMedia;

import java.util.ArrayList;

public class MediaPagerAdapater extends FragmentPagerAdapter{

	private String tag = MediaPagerAdapater.class.getSimpleName();
	private ArrayList<ChannelMedia> medias;

	public MediaPagerAdapater(FragmentManager fm, ArrayList<ChannelMedia> medias) {
		super(fm);
		this.medias = medias;
	}

	@Override
	public Fragment getItem(int position) {
		ChannelMedia media = this.medias.get(position);
		// Stays null for any type that no case below matches, and getItem then returns that null.
		BaseFragment baseFragment = null;
		switch(media.getType()){
		// audio
		case MediaFactory.MEDIA_AUDIO:
			baseFragment = AudioFragment.newInstance(position, media);
		break;
		// location
		case MediaFactory.MEDIA_LOCATION:
			baseFragment = LocationFragment.newInstance(position, media);
		break;
		// image types
		case MediaFactory.MEDIA_IMAGE:case MediaFactory.MEDIA_HANDWRITING:case MediaFactory.MEDIA_CAMERA: 
			// Plain images, handwriting and camera captures all use the image fragment; the
			// content URL is logged first.
			Log.v(tag, "media: "+media.getContentUrl());
			baseFragment = ImageFragment.newInstance(position, media);
		break;
		// video
		case MediaFactory.MEDIA_VIDEO:
			baseFragment = VideoFragment.newInstance(position, media);
		break;
		}

		return baseFragment;
	}

	@Override
	public int getCount() {
		return this.medias.size();
	}

}
