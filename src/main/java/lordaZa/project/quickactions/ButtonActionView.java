/*
 * Provides a two-step delete for an element in the quick actions dialog. The open button fades the
 * first row out and the confirm/cancel row in; confirm removes the element, and cancel fades back.
 * The animating flag is set on each transition and cleared in an animation-end callback, so clicks
 * during a fade do nothing. The expanded flag tracks which row is showing.
 */
package lordaZa.project.quickactions;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import lordaZa.project.R;
import lordaZa.project.protocol.Command;
import lordaZa.project.protocol.CommandKey;
import lordaZa.project.graphics.pagesScreen.QuickActionsDialog;
import lordaZa.project.widget.ElementView;
import lordaZa.project.widget.SceneManager;

public class ButtonActionView extends QuickActionView implements OnClickListener, AnimatorListener {
	private QuickActionsDialog dialog = null;

	private Button openButton = null;
	private Button confirmButton = null;
	private Button cancelButton = null;
	private LinearLayout layoutOne = null, layoutTwo = null;

	private boolean animating = false;
	private boolean expanded = false;


	public ButtonActionView(Context context, ElementView controller, Command action, QuickActionsDialog dialog)
	{
		super(context, controller, action);
		this.dialog = dialog;

		LayoutInflater inflater = LayoutInflater.from(context);

		LinearLayout view = (LinearLayout) inflater.inflate(R.layout.quick_actions__editor_view__button, this);
		openButton = (Button) view.findViewById(R.id.ID_QUICK_ACTIONS_EDITOR_VIEW_BUTTON_BUTTON);
		openButton.setOnClickListener(this);
		confirmButton = (Button) view.findViewById(R.id.ID_QUICK_ACTIONS_EDITOR_VIEW_BUTTON_CONFIRM);
		confirmButton.setOnClickListener(this);
		cancelButton = (Button) view.findViewById(R.id.ID_QUICK_ACTIONS_EDITOR_VIEW_BUTTON_CANCEL);
		cancelButton.setOnClickListener(this);
		layoutOne = (LinearLayout) view.findViewById(R.id.ID_QUICK_ACTIONS_EDITOR_VIEW_BUTTON_LAYOUT_ONE);
		layoutTwo = (LinearLayout) view.findViewById(R.id.ID_QUICK_ACTIONS_EDITOR_VIEW_BUTTON_LAYOUT_TWO);

		new AlphaAnimation(0, 1).setDuration(1000);
		new AlphaAnimation(1, 0).setDuration(1000);
	}


	@SuppressWarnings("deprecation")
	private void delete()
	{
		// Runs only when this view's command equals the DELETE command; for any other command,
		// confirm does nothing.
		if (action.equals(Command.of(CommandKey.DELETE)))
		{
			// The element is detached from its on-screen parent and removed from SceneManager. The
			// whole quick actions dialog then closes, since its element is gone.
			View parent = (View) controller.getParent();
			if (parent instanceof ViewGroup)
			{
				((RelativeLayout) parent).removeView(controller);
			}

			SceneManager.getInstance().removeElement(controller); // Delete item
			dialog.dismiss();
		}
	}

	private void collapse()
	{
		expanded = false;
		animating = true;

		// This view's end callback on layoutOne clears animating. The anonymous callback on
		// layoutTwo also shrinks that row to zero height once it has faded out.
		layoutOne.animate().alpha(1f).setListener(this);
		layoutTwo.animate().alpha(0f).setListener(new AnimatorListener() {
			@Override
			public void onAnimationStart(Animator anim)
			{
			}

			@Override
			public void onAnimationRepeat(Animator anim)
			{
			}

			@Override
			public void onAnimationEnd(Animator anim)
			{
				animating = false;
				layoutTwo.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
			}

			@Override
			public void onAnimationCancel(Animator anim)
			{
			}
		});
	}

	@SuppressWarnings("deprecation")
	private void expand()
	{
		animating = true;
		expanded = true;

		// layoutTwo regains a wrap-content height before it fades in, undoing the zero height that
		// collapse leaves it with.
		layoutTwo.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));

		// Start things
		layoutOne.animate().alpha(0f).setListener(this);
		// Both fades report to this view, so whichever finishes first clears animating.
		layoutTwo.animate().alpha(1f).setListener(this);
	}

	@Override
	public void onAnimationStart(Animator animation)
	{
	}

	@Override
	public void onAnimationEnd(Animator animation)
	{
		animating = false;
	}

	@Override
	public void onAnimationCancel(Animator animation)
	{
	}

	@Override
	public void onAnimationRepeat(Animator animation)
	{
	}

	@Override
	public void onClick(View v)
	{
		// Clicks are ignored mid-fade. Open acts only while collapsed; confirm and cancel act only
		// while expanded.
		if (!animating) // Don't want weird things happening
		{
			if (v.equals(openButton))
			{
				if (!expanded) // If needed
				{
					expand();
				}
			}
			else
				if (v.equals(confirmButton))
				{
					if (expanded)
					{
						delete();
					}
				}
				else
					if (v.equals(cancelButton))
					{
						if (expanded)
						{
							collapse();
						}
					}
		}
	}
}
