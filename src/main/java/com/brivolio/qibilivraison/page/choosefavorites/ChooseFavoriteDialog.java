/*
 * A title-less dialog listing the stored restaurants. Tapping a row closes it and passes the
 * choice to a delegate that the caller sets.
 */
package com.brivolio.qibilivraison.page.choosefavorites;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivolio.qibilivraison.ClientLocalDatabaseMng;
import com.brivolio.qibilivraison.MyDelegate;
import com.brivolio.qibilivraison.R;
import com.brivolio.qibilivraison.ResourceMng;

import kotlin.Unit;

public class ChooseFavoriteDialog extends Dialog {

	/**
	 * Must be set through setChooseDelegate before any row is tapped, because the tap callback
	 * calls it without a null check.
	 */
	private MyDelegate mChooseDelegate;

	public ChooseFavoriteDialog(Context context, boolean hasOtherOption) {
		super(context);
		// requestWindowFeature has to come before setContentView, so it runs right after the super
		// constructor.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_choose_favorite);
		ResourceMng resMng = ResourceMng.getInstance(context);
		TextView title = findViewById(R.id.text_view_choose_favorite_title);
		title.setText(resMng.getString(R.string.dialog_choose_favorite_title, "dialog_choose_favorite_title"));

		RecyclerView recyclerView = findViewById(R.id.recycler_view_choose_favorite);
		recyclerView.setLayoutManager(new LinearLayoutManager(context));
		// The chosen restaurant, or null for the "other" row, goes to the delegate as params[0].
		recyclerView.setAdapter(new ChooseFavoritesAdapter(ClientLocalDatabaseMng.getInstance(context, false).getRestaurantList(),
				resMng, hasOtherOption, restaurant -> {
					// dismiss runs first, so the dialog is already closing when the delegate acts
					// on the choice.
					dismiss();
					mChooseDelegate.execute(restaurant);
					return Unit.INSTANCE;
				}));
	}

	public void setChooseDelegate(MyDelegate delegate) {
		mChooseDelegate = delegate;
	}
}
