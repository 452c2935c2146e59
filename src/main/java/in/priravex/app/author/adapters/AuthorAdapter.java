/*
 * Binds each entry of an author list, a map holding a Profile under "profile" and an Author under
 * "author", to a row showing photo, name, number and active status. A tap on a row toggles its
 * hidden action row, which offers a role spinner and activate/deactivate and remove buttons. Role
 * changes save the admin flag on the row's Author. Activate, deactivate and remove open a
 * confirmation dialog, fetch the Authors record again by objectId, then save or delete it. After
 * success the adapter invalidates itself, and removal and role changes also ask the owning
 * ChannelAuthorList to update. View fields and the progress dialog field are shared by all rows
 * and dialogs and are overwritten on each bind or dialog.
 */
package in.priravex.app.author.adapters;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import in.priravex.app.R;
import in.priravex.app.author.ChannelAuthorList;
import in.priravex.app.author.models.Author;
import in.priravex.app.inbox.models.Profile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AuthorAdapter extends BaseAdapter {

	private String tag = "AuthorAdapter";
	/**
	 * Kept as the caller's list reference, so removeAuthor's remove(position) changes the caller's
	 * data too.
	 */
	private ArrayList<HashMap<String, Object>> authorList;
	private Typeface robotoreg;
	/**
	 * Shared by the activate, deactivate and remove flows; their callbacks dismiss whatever dialog
	 * this field holds when they run, while the role change keeps its own local dialog.
	 */
	protected ProgressDialog progressDialog;

	/**
	 * Reassigned on every getView call, so outside getView it refers to the last row bound.
	 */
	private Profile profileObject;
	private Author author;
	/**
	 * Set from the spinner position in onItemSelected and compared with the author's stored flag
	 * before any save.
	 */
	private boolean is_admin;

	/**
	 * Its updateList is called after a saved role change and after a removal.
	 */
	private ChannelAuthorList channelAuthorList;

	// >>>>>>>> View Variables
	private TextView txtAuthorName, txtNumber, txtInactive, txtDeactive,
			txtStatus;
	private Button deactivateBtn, removeBtn;
	private EditText edtInactive;

	private Spinner contentSpinner;

	// Whether the action row of the next tapped item is hidden
	private boolean actionRowHidden = true;

	/**
	 * Spinner positions map to roles: index 0 means not admin, index 1 means admin.
	 */
	private String[] content = { "user", "admin" };

	public AuthorAdapter(ArrayList<HashMap<String, Object>> authorlist,
			Typeface typeface, ChannelAuthorList channelAuthorList) {
		this.authorList = authorlist;
		this.robotoreg = typeface;
		this.channelAuthorList = channelAuthorList;
	}

	@Override
	public int getCount() {
		return authorList.size();
	}

	@Override
	public Object getItem(int position) {
		return authorList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it changes when an entry before it is removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView,
			final ViewGroup parent) {
		// A recycled row is reused as is, so every view state below must be set again on each
		// bind.
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.channel_author_list, null);
		}

		// >>>>>>> View Initialisation
		final LinearLayout actionLayout = (LinearLayout) convertView
				.findViewById(R.id.actionLayout);
		// Collapsing on every bind keeps a recycled row from showing the action row opened on
		// another item.
		actionLayout.setVisibility(View.GONE);
		LinearLayout parentlayout = (LinearLayout) convertView
				.findViewById(R.id.parentlayout);
		CircleImageView photoButton = (CircleImageView) convertView
				.findViewById(R.id.photoButton);
		txtAuthorName = (TextView) convertView.findViewById(R.id.txtAuthorName);
		txtAuthorName.setTypeface(robotoreg, Typeface.BOLD);
		txtNumber = (TextView) convertView.findViewById(R.id.txtNumber);
		txtNumber.setTypeface(robotoreg);
		txtStatus = (TextView) convertView.findViewById(R.id.txtStatus);
		txtStatus.setTypeface(robotoreg, Typeface.BOLD);
		deactivateBtn = (Button) convertView.findViewById(R.id.deactivateBtn);
		removeBtn = (Button) convertView.findViewById(R.id.removeBtn);

		contentSpinner = (Spinner) convertView.findViewById(R.id.contentSpinner);

		// Both casts depend on each map carrying a Profile under "profile" and an Author under
		// "author".
		profileObject = (Profile) authorList.get(position).get("profile");
		final Author author = (Author) authorList.get(position).get("author");

		// Any exception while reading the photo URL or starting the load is only printed. The row
		// still gets its name, number and status. Without a photo the path is null and the
		// placeholder replaces what a reused row showed.
		try {
			String imagePath = profileObject.getProfilePhoto() == null ? null
					: profileObject.getProfilePhoto().getUrl();
			Picasso.with(parent.getContext())
					.load(imagePath)
					.placeholder(
							parent.getContext().getResources()
									.getDrawable(R.drawable.gclogo)).fit()
					.centerInside().into(photoButton);

		} catch (Exception e) {
			e.printStackTrace();
		}

		// The toggle reads one adapter-wide flag, not per-row state. Example: open row A (flag
		// becomes false), then tap row B, which is collapsed; B is set to GONE and the flag flips
		// to true, so a second tap is needed to open B.
		parentlayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (actionRowHidden) {
					actionLayout.setVisibility(View.VISIBLE);
					actionRowHidden = false;
				} else {
					actionLayout.setVisibility(View.GONE);
					actionRowHidden = true;

				}

			}
		});

		// Runs on every bind, replacing the spinner's adapter and listener with ones tied to this
		// row's Author.
		adminSpinner(parent.getContext(), position,
				(Author) authorList.get(position).get("author"));

		txtAuthorName.setText(profileObject.getName());
		txtNumber.setText(profileObject.getNumber());

		removeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				removeAuthor(
						parent.getContext(),
						position,
						(Author) authorList.get(position).get("author"));
			}
		});

		// Active authors get active colours and a Deactivate button; inactive ones get the
		// inactive colours and an Activate button bound to activateAuthor.
		if (author.getIsActive()) {
			txtStatus.setTextColor(parent.getContext().getResources()
					.getColor(R.color.activate_status));
			txtStatus.setText("Active");
			txtAuthorName.setTextColor(parent.getContext().getResources()
					.getColor(R.color.black_author));
			deactivateBtn.setText("Deactivate");
			// The listener captures this row's position and Author, so a recycled row gets a fresh
			// listener on each bind.
			deactivateBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					deactivateAuthor(parent.getContext(), position, author);
				}
			});
		} else {
			txtStatus.setTextColor(parent.getContext().getResources()
					.getColor(R.color.deactivate_status));
			txtStatus.setText("Inactive");
			txtAuthorName.setTextColor(parent.getContext().getResources()
					.getColor(R.color.inactive_author));
			deactivateBtn.setText("Activate");
			deactivateBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					activateAuthor(parent.getContext(), position, author);
				}
			});

		}

		return convertView;
	}

	/**
	 * Fills the role spinner. It selects "admin" when the author is already an admin and otherwise
	 * leaves the default at index 0. A selection that changes the role queries Authors and then saves the new
	 * admin flag on the author.
	 */
	private void adminSpinner(final Context context, final int position,
			final Author author) {

		// Role spinner: user / admin

		ArrayAdapter<String> contentAdapter = new ArrayAdapter<String>(context,
				R.layout.custom_author_spinner, content);
		contentAdapter
				.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		contentSpinner.setAdapter(contentAdapter);

		if (author.getIsAdmin()) {

			contentSpinner.setSelection(1);
		}

		contentSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, final int pos, long id) {

						((TextView) view).setGravity(Gravity.CENTER);
						((TextView) view).setTypeface(robotoreg);
						// With only two entries any position is 0 or 1; anything else would leave
						// is_admin at its previous value.
						if (pos == 0) {

							is_admin = false;
						} else if (pos == 1) {

							is_admin = true;
						}
						// The spinner also reports the role it was bound with; only a change is saved.
						if (is_admin == author.getIsAdmin()) {
							return;
						}

						// Each selection keeps its own progress dialog and role, so every callback
						// path below dismisses the dialog it showed and saves the role picked here.
						final ProgressDialog progressDialog = ProgressDialog.show(context,
								"PRIRAVEX", "Please wait... ");
						final boolean isAdmin = is_admin;

						// The save below starts only when this query succeeds; a failed query
						// dismisses the dialog, shows an alert and changes nothing.
						ParseQuery<Author> query = ParseQuery
								.getQuery("Authors");
						query.findInBackground(new FindCallback<Author>() {

							@Override
							public void done(List<Author> authors, ParseException e) {
								if (e != null) {
									progressDialog.dismiss();
									alert(e.getLocalizedMessage(), context);
								} else {

									// Setting the flag on the row's own Author before saving means
									// the later equality check sees the new role.
									author.setIsAdmin(isAdmin);
									Log.v(tag, "Admin permissions " + isAdmin
											+ ", object id "
											+ author.getObjectId());
									author.saveInBackground(new SaveCallback() {

										@Override
										public void done(ParseException e) {

											progressDialog.dismiss();
											if (e != null) {
												alert(e.getLocalizedMessage(),
														context);
											} else {

												// Reselecting pos fires onItemSelected again, but
												// since the stored flag now matches, it returns
												// early and nothing is saved twice.
												parent
														.setSelection(pos);
												channelAuthorList.updateList();

											}
										}
									});

								}

							}
						});
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}

				});
	}

	/**
	 * Opens a full-width dialog asking for a reason, then fetches the author by objectId, stores
	 * the reason, marks it inactive and saves it. A failure shows a toast and leaves the dialog
	 * open for another try.
	 */
	private void deactivateAuthor(final Context context, final int position,
			final Author author) {

		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.channel_dialog);

		// Changing the dialog width
		WindowManager wm = (WindowManager) context
				.getSystemService(context.WINDOW_SERVICE);

		final int screenwidth;
		final int screenheight;
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			screenwidth = wm.getDefaultDisplay().getWidth();
			screenheight = wm.getDefaultDisplay().getHeight();
		} else {
			Point point = new Point();
			wm.getDefaultDisplay().getSize(point);
			screenwidth = point.x;
			screenheight = point.y;
		}
		// Copies the dialog's current window attributes and overrides only the width with the
		// screen width; height keeps the dialog's own value.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.width = screenwidth;
		lp.height = dialog.getWindow().getAttributes().height;
		dialog.getWindow().setAttributes(lp);

		txtDeactive = (TextView) dialog.findViewById(R.id.txtDeactive);
		txtDeactive.setText("Deactivate Author");
		edtInactive = (EditText) dialog.findViewById(R.id.edtInactive);

		Button btnInactive = (Button) dialog.findViewById(R.id.btnInactive);

		btnInactive.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Read when the button is pressed; an empty box still proceeds and saves an empty
				// reason.
				final String reason = edtInactive.getText().toString().trim();
				progressDialog = ProgressDialog.show(context,
						"PRIRAVEX", "Please wait... ");
				ParseQuery<Author> query = ParseQuery.getQuery("Authors");
				// The record is fetched again by objectId. With the local datastore on, that is
				// the same Author object the row holds, so the row shows the change.
				query.getInBackground(author.getObjectId(),
						new GetCallback<Author>() {

							@Override
							public void done(final Author authorObj,
									ParseException e) {

								// On a fetch error only the progress dialog closes; the
								// confirmation dialog stays open.
								if (e != null) {
									progressDialog.dismiss();
									Toast.makeText(context, e.getMessage(),
											Toast.LENGTH_LONG).show();
								} else {

									// Both fields are set on the fetched object and sent in one
									// save.
									authorObj.setReason(reason);
									authorObj.setIsActive(false);

									authorObj
											.saveInBackground(new SaveCallback() {

												@Override
												public void done(
														ParseException e) {

													progressDialog.dismiss();
													if (e != null) {
														Toast.makeText(context,
																e.getMessage(),
																Toast.LENGTH_LONG)
																.show();
													} else {
														// On success the dialog closes and the list redraws;
														// the toast reads the name through the captured
														// position, so it relies on the list not having
														// shifted meanwhile.
														dialog.dismiss();
														notifyDataSetInvalidated();
														Toast.makeText(
																context,
																((Profile) authorList
																		.get(position)
																		.get("profile"))
																		.getName()
																		+ " has been Deactivated as Author",
																Toast.LENGTH_LONG)
																.show();

													}

												}
											});

								}

							}
						});

			}
		});

		// The close icon only dismisses the dialog; nothing is fetched or saved.
		dialog.show();

		ImageView imageViewClose = (ImageView) dialog
				.findViewById(R.id.imageViewClose);
		imageViewClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

	}

	/**
	 * Reuses the deactivation dialog layout with new texts, fetches the author by objectId, sets
	 * it active and saves it. Errors show a toast and keep the dialog open.
	 */
	private void activateAuthor(final Context context, final int position,
			final Author author) {

		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.channel_dialog);

		// Changing the dialog width
		WindowManager wm = (WindowManager) context
				.getSystemService(context.WINDOW_SERVICE);

		final int screenwidth;
		final int screenheight;
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			screenwidth = wm.getDefaultDisplay().getWidth();
			screenheight = wm.getDefaultDisplay().getHeight();
		} else {
			Point point = new Point();
			wm.getDefaultDisplay().getSize(point);
			screenwidth = point.x;
			screenheight = point.y;
		}
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.width = screenwidth;
		lp.height = dialog.getWindow().getAttributes().height;
		dialog.getWindow().setAttributes(lp);

		txtDeactive = (TextView) dialog.findViewById(R.id.txtDeactive);
		txtDeactive.setText("Activate Author");
		txtInactive = (TextView) dialog.findViewById(R.id.txtInactive);
		txtInactive.setText("Are you Sure to Activate Author ?");
		edtInactive = (EditText) dialog.findViewById(R.id.edtInactive);
		// Activation asks for no reason, so the input is hidden.
		edtInactive.setVisibility(View.GONE);

		Button btnActivate = (Button) dialog.findViewById(R.id.btnInactive);
		btnActivate.setText("Activate");

		btnActivate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				progressDialog = ProgressDialog.show(context,
						"PRIRAVEX", "Please wait... ");
				Log.v(tag, "Author obj id  " + author.getObjectId());
				ParseQuery<Author> query = ParseQuery.getQuery("Authors");
				query.getInBackground(author.getObjectId(),
						new GetCallback<Author>() {

							@Override
							public void done(final Author authorObj,
									ParseException e) {

								if (e != null) {
									progressDialog.dismiss();
									Toast.makeText(context, e.getMessage(),
											Toast.LENGTH_LONG).show();
								} else {

									// Only the active flag changes; any reason stored by a
									// deactivation stays on the record.
									authorObj.setIsActive(true);
									authorObj
											.saveInBackground(new SaveCallback() {

												@Override
												public void done(
														ParseException e) {
													progressDialog.dismiss();
													if (e != null) {
														Toast.makeText(context,
																e.getMessage(),
																Toast.LENGTH_LONG)
																.show();
													} else {

														Log.v("activate author ",
																authorObj
																		.getProfileId());
														// Invalidating makes the list rebind rows, so this
														// row's status and button switch back to the active
														// state.
														notifyDataSetInvalidated();
														dialog.dismiss();
														Log.v(tag,
																" name by position "
																		+ ((Profile) authorList
																				.get(position)
																				.get("profile"))
																				.getName());

														Toast.makeText(
																context,
																((Profile) authorList
																		.get(position)
																		.get("profile"))
																		.getName()
																		+ " has been Activated as Author",
																Toast.LENGTH_LONG)
																.show();

													}

												}
											});

								}

							}
						});

			}
		});

		dialog.show();

		ImageView imageViewClose = (ImageView) dialog
				.findViewById(R.id.imageViewClose);
		imageViewClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

	}

	/**
	 * Confirms permanent removal, fetches the author by objectId and deletes it, then drops the
	 * entry from the list and asks ChannelAuthorList to update.
	 */
	private void removeAuthor(final Context context, final int position,
			final Author author) {

		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.channel_dialog);

		// Changing the dialog width
		WindowManager wm = (WindowManager) context
				.getSystemService(context.WINDOW_SERVICE);

		final int screenwidth;
		final int screenheight;
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			screenwidth = wm.getDefaultDisplay().getWidth();
			screenheight = wm.getDefaultDisplay().getHeight();
		} else {
			Point point = new Point();
			wm.getDefaultDisplay().getSize(point);
			screenwidth = point.x;
			screenheight = point.y;
		}
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.width = screenwidth;
		lp.height = dialog.getWindow().getAttributes().height;
		dialog.getWindow().setAttributes(lp);

		txtDeactive = (TextView) dialog.findViewById(R.id.txtDeactive);
		txtDeactive.setText("Remove Author");
		txtInactive = (TextView) dialog.findViewById(R.id.txtInactive);
		txtInactive.setText("Remove the Author permanently ?");
		edtInactive = (EditText) dialog.findViewById(R.id.edtInactive);
		edtInactive.setVisibility(View.GONE);
		Button btnInactive = (Button) dialog.findViewById(R.id.btnInactive);
		btnInactive.setText("Remove");

		btnInactive.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				progressDialog = ProgressDialog.show(context,
						"PRIRAVEX", "Please wait... ");
				ParseQuery<Author> query = ParseQuery.getQuery("Authors");
				query.getInBackground(author.getObjectId(),
						new GetCallback<Author>() {

							@Override
							public void done(final Author authorObj,
									ParseException e) {

								if (e != null) {
									progressDialog.dismiss();
									Toast.makeText(context, e.getMessage(),
											Toast.LENGTH_LONG).show();
								} else {
									// This toast appears once the fetch succeeds, before the
									// delete result is known.
									Toast.makeText(
											context,
											((Profile) authorList.get(
													position).get("profile"))
													.getName()
													+ " has been removed and no longer an Author for your channel",
											Toast.LENGTH_LONG).show();

									// A delete error dismisses the progress dialog and shows a
									// toast; the entry stays in the list.
									authorObj
											.deleteInBackground(new DeleteCallback() {

												@Override
												public void done(
														ParseException e) {
													progressDialog.dismiss();
													if (e != null) {
														Toast.makeText(context,
																e.getMessage(),
																Toast.LENGTH_LONG)
																.show();
													} else {
														// Removal uses the position captured at bind time,
														// so it relies on the list being unchanged since
														// that row was bound.
														notifyDataSetInvalidated();
														dialog.dismiss();
														authorList
																.remove(position);
														channelAuthorList
																.updateList();
													}
												}
											});

								}

							}
						});

			}
		});

		dialog.show();

		ImageView imageViewClose = (ImageView) dialog
				.findViewById(R.id.imageViewClose);
		imageViewClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

	}

	/**
	 * Shows a plain "PRIRAVEX" message box whose Ok button only closes it. It is used for errors
	 * from the role change.
	 */
	protected void alert(String msg, Context context) {
		// The alert is built from the given context, so it needs an Activity context that can show
		// dialogs.
		new AlertDialog.Builder(context)
				.setTitle("PRIRAVEX")
				.setMessage(msg)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();

	}

}
