/*
 * Builds a dialog that the back key and outside touches cannot cancel, and which either records a
 * password question and answer or checks an answer against the stored pair. The Builder collects
 * the title, button texts and listeners. Its create method inflates dialog_password_question, lets
 * showMessage bind the fields and pick the mode, then wires both buttons. In change mode the
 * positive button saves the trimmed question and answer to SharedPreferences under
 * passwordQuestion and passwordAnswer. In verify mode it compares the typed answer with the stored
 * one. Two static helpers show or hide the soft keyboard for a view.
 */
package com.brinedor.videoPlayer.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brinedor.videoDownloadSimple.MusicDownloadApp;
import com.brinedor.videoPlayer.preferences.SharedPreferencesUtil;
import com.brinedor.videoplayer.R;
import com.zallalor.timber.slidinguppanel.SlidingUpPanelLayout;

/**
 * Builder.create makes instances through the themed constructor with R.style.SelectFiledialog.
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context) {
		super(context);
	}

	public CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * create() reads isChangeQuestion, so setIsChangeQuestion must be called before create() to take
	 * effect.
	 */
	public static class Builder {
		private Context context;
		private String title;
		/**
		 * These are filled only in verify mode, by showMessage.
		 */
		private String savedQuestion = "";
		private String savedAnswer = "";
		private String positiveButtonText;
		private String negativeButtonText;
		/**
		 * Defaults to true, so unless setIsChangeQuestion(false) is called the dialog edits the
		 * question instead of verifying it.
		 */
		private boolean isChangeQuestion = true;
		private DialogInterface.OnClickListener positiveButtonClickListener,
				negativeButtonClickListener;

		/**
		 * These views are bound by showMessage inside create and read later by the positive-button
		 * handler, so they are null until create has run.
		 */
		private EditText questionEdit;
		private EditText answerEdit;
		private TextView questionView;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setIsChangeQuestion(boolean question) {
			isChangeQuestion = question;
			return this;
		}

		public Builder setTitle(int title) {
			this.title = (String) context.getText(title);
			return this;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setPositiveButton(int positiveButtonText,
				DialogInterface.OnClickListener listener) {
			this.positiveButtonText = (String) context
					.getText(positiveButtonText);
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setPositiveButton(String positiveButtonText,
				DialogInterface.OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(int negativeButtonText,
				DialogInterface.OnClickListener listener) {
			this.negativeButtonText = (String) context
					.getText(negativeButtonText);
			this.negativeButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String negativeButtonText,
				DialogInterface.OnClickListener listener) {
			this.negativeButtonText = negativeButtonText;
			this.negativeButtonClickListener = listener;
			return this;
		}

		public CustomDialog create() {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final CustomDialog dialog = new CustomDialog(context,
					R.style.SelectFiledialog);
			// With both flags off, closing is left to whatever the button listeners do.
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);

			View layout = inflater.inflate(R.layout.dialog_password_question, null);
			dialog.addContentView(layout, new SlidingUpPanelLayout.LayoutParams(
					SlidingUpPanelLayout.LayoutParams.MATCH_PARENT,
					SlidingUpPanelLayout.LayoutParams.WRAP_CONTENT));
			((TextView) layout.findViewById(android.support.design.R.id.title)).setText(title);

			// Sets questionEdit, answerEdit and, in verify mode, savedQuestion and savedAnswer, which
			// the positive-button handler reads.
			showMessage(layout);// 显示密码提示

			// positiveButton
			if (positiveButtonText != null) {
				((Button) layout.findViewById(R.id.positiveButton))
						.setText(positiveButtonText);
				// A button that has text but no listener is still shown, but clicking it does
				// nothing.
				if (positiveButtonClickListener != null) {
					((Button) layout.findViewById(R.id.positiveButton))
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Change mode: both fields are trimmed and must be non-empty.
									// A question of "  " trims to "", shows question_not_emply and
									// saves nothing.
									if (isChangeQuestion) {
										String ques = questionEdit.getText()
												.toString().trim();
										String ans = answerEdit.getText()
												.toString().trim();

										if (ques.equals("")) {
											Toast.makeText(
													context,
													R.string.question_not_emply,
													Toast.LENGTH_SHORT).show();
										} else if (ans.equals("")) {
											Toast.makeText(
													context,
													R.string.answord_not_emply,
													Toast.LENGTH_SHORT).show();
										} else {
											// Both values are saved before the caller's listener
											// runs, so the listener can already read the new pair
											// from preferences.
											SharedPreferencesUtil
													.saveStringByKey(context,
															"passwordQuestion",
															ques);
											SharedPreferencesUtil
													.saveStringByKey(context,
															"passwordAnswer",
															ans);

											Toast.makeText(
													context,
													R.string.question_sussect,
													Toast.LENGTH_SHORT).show();
											positiveButtonClickListener
													.onClick(dialog,
															DialogInterface.BUTTON_POSITIVE);
										}
									} else {
										// Verify mode passes only when a question is stored and
										// the trimmed input exactly equals the stored answer. With
										// a stored "6", the input " 6 " passes but "06" fails.
										boolean isOk = false;
										if (!savedQuestion.equals("")) {
											String answer = answerEdit
													.getText().toString().trim();
											if (savedAnswer.equals(answer)) {
												isOk = true;
											}
										}
										if (isOk) {
											positiveButtonClickListener
													.onClick(dialog,
															DialogInterface.BUTTON_POSITIVE);
										} else {
											Toast.makeText(
													context,
													R.string.answord_not_equal,
													Toast.LENGTH_SHORT).show();
										}
									}
								}
							});
				}
			} else {
				// if no confirm button just set the visibility to GONE
				layout.findViewById(R.id.positiveButton).setVisibility(
						View.GONE);
			}
			// set the cancel button
			if (negativeButtonText != null) {
				((Button) layout.findViewById(R.id.negativeButton))
						.setText(negativeButtonText);
				if (negativeButtonClickListener != null) {
					((Button) layout.findViewById(R.id.negativeButton))
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// isFirstPlay is read with a default of true. While it is
									// true, the question from R.string.enable_question and the
									// answer "6" are saved before the negative listener runs.
									boolean isFirstPlay = SharedPreferencesUtil
											.getBoolean(
													MusicDownloadApp.getInstance(),
													"isFirstPlay",
													true);
									if (isFirstPlay) {
										SharedPreferencesUtil
												.saveStringByKey(
														context,
														"passwordQuestion",
														MusicDownloadApp
																.getAppResources()
																.getString(
																		R.string.enable_question));
										SharedPreferencesUtil
												.saveStringByKey(context,
														"passwordAnswer", "6");
									}

									// Once a listener is attached, it is called on every click,
									// whatever the isFirstPlay branch did.
									negativeButtonClickListener.onClick(dialog,
											DialogInterface.BUTTON_NEGATIVE);
								}
							});
				}
			} else {
				// if no cancel button just set the visibility to GONE
				layout.findViewById(R.id.negativeButton).setVisibility(
						View.GONE);
			}
			dialog.setContentView(layout);
			return dialog;
		}

		/**
		 * Binds the three views and prefills the answer with "6" while isFirstPlay is true. It
		 * then shows the editable question field in change mode, or the read-only stored question
		 * in verify mode. Its return value is ignored by create.
		 */
		private Builder showMessage(View layout) {
			questionEdit = layout.findViewById(R.id.title_msg2);
			answerEdit = layout.findViewById(R.id.title_answer2);
			questionView = layout.findViewById(R.id.title_msg_enable);

			boolean isFirstPlay = SharedPreferencesUtil.getBoolean(
					MusicDownloadApp.getInstance(),
					"isFirstPlay", true);
			if (isFirstPlay) {
				// The prefilled value matches the answer the negative button stores while
				// isFirstPlay is true.
				answerEdit.setText("6");
			}

			if (isChangeQuestion) {
				questionEdit.setVisibility(View.VISIBLE);
				questionView.setVisibility(View.GONE);
			} else {
				questionEdit.setVisibility(View.GONE);
				questionView.setVisibility(View.VISIBLE);
				savedQuestion = SharedPreferencesUtil.getStringByKey(context,
						"passwordQuestion", "");
				// If no question is stored, savedQuestion stays "" and savedAnswer keeps "".
				// Verification then always fails.
				if (savedQuestion != null && !savedQuestion.equals("")) {
					questionView.setText(savedQuestion);
					savedAnswer = SharedPreferencesUtil.getStringByKey(context,
							"passwordAnswer", "");
				}
			}
			return this;
		}

	}

	// 隐藏软键盘
	public static void hideKeyBoard(View view) {
		// A null view is ignored. Otherwise the keyboard is hidden from the window that holds the
		// given view.
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) MusicDownloadApp
					.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	// 显示软键盘
	public static void showKeyBoard(View view) {
		// The keyboard is asked for only when the view takes focus, and SHOW_IMPLICIT leaves the
		// system free to decline.
		if (view.requestFocus()) { // 获得焦点
			InputMethodManager imm = (InputMethodManager) MusicDownloadApp
					.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT); // 显示出键盘
		}
	}

}
