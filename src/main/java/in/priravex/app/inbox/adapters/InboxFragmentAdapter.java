/*
 * Gives a swipeable pager three fixed pages: messages at index 0, invitations at 1 and
 * notifications at 2, each built by that fragment's newInstance. When the pager re-checks item
 * positions, for example after notifyDataSetChanged, each page is cast to UpdateFragment and told
 * to reload its list with the stored context. Then the default position is returned, so the
 * existing pages are kept and not rebuilt.
 */
package in.priravex.app.inbox.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;
import android.view.ViewGroup;

import in.priravex.app.inbox.InvitationFragment;
import in.priravex.app.inbox.MessagesFragment;
import in.priravex.app.inbox.NotificationFragment;
import in.priravex.app.inbox.widget.UpdateFragment;

/**
 * Custom Adapter to implement Swipe Views, Used in Message Inbox
 * 
 */
public class InboxFragmentAdapter extends FragmentPagerAdapter {

	/**
	 * Page count; it has to match cases 0 to 2 in getItem.
	 */
	private int tab_items = 3;
	private String tag = "InboxAdapter";
	private Context context;

	public InboxFragmentAdapter(Context context, FragmentManager fm) {
		super(fm);
		this.context = context;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		return super.instantiateItem(container, position);
	}

	/**
	 * Add below fragments to appropriate position which will be used in swipe
	 * view pager
	 */
	@Override
	public Fragment getItem(int index) {

		// An index outside 0 to 2 returns this empty Fragment.
		Fragment fragment = new Fragment();

		switch (index) {
		case 0:
			fragment = MessagesFragment.newInstance(index);
			Log.v(tag, "return message fragment");

			break;
		case 1:
			fragment = InvitationFragment.newInstance(index);
			Log.v(tag, "return invitation fragment");
			break;
		case 2:
			fragment = NotificationFragment.newInstance(index);
			Log.v(tag, "return notification fragment");
			break;

		}

		return fragment;
	}

	@Override
	public int getItemPosition(Object object) {
		// Every page that getItem returns must implement UpdateFragment, or this cast throws.
		UpdateFragment f = (UpdateFragment) object;
		f.refreshList(context);
		return super.getItemPosition(object);
	}

	@Override
	public int getCount() {
		return tab_items;
	}

}
