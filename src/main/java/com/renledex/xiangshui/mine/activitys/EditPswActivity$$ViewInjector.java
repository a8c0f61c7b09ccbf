/*
 * Binds EditPswActivity's views. inject first runs the base activity binder, then looks up each
 * required view by id and assigns it to its field. For the submit button and both eye icons it
 * also installs a listener that forwards to target.onClick. reset runs the base reset and nulls
 * the same five fields.
 */
package com.renledex.xiangshui.mine.activitys;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;

public class EditPswActivity$$ViewInjector {
  /**
   * Binds both password fields; submit and the two show-password eyes forward to target.onClick.
   */
  public static void inject(ButterKnife.Finder finder, final EditPswActivity target, Object source) {
    // Base bindings run first, so fields declared in BaseActivity are set before this screen's
    // own.
    BaseActivity$$ViewInjector.inject(finder, target, source);
    View view;
    // findRequiredView fails when the id is missing from the layout; the quoted text names the
    // field in that error.
    view = finder.findRequiredView(source, R.id.edit_psw_et_old_psw, "field 'et_oldPsw'");
    target.et_oldPsw = (EditText) view;
    view = finder.findRequiredView(source, R.id.et_psw_et_new_psw, "field 'et_newPsw'");
    target.et_newPsw = (EditText) view;
    view = finder.findRequiredView(source, R.id.edit_psw_btn_submit, "field 'btn_submit' and method 'onClick'");
    target.btn_submit = (Button) view;
    // All three listeners call the same target.onClick, so the activity tells them apart by view
    // id.
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.edit_psw_im_old_visible, "field 'im_oldPswVisable' and method 'onClick'");
    target.im_oldPswVisable = (ImageView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.et_psw_im_new_psw_visible, "field 'im_newPswVisable' and method 'onClick'");
    target.im_newPswVisable = (ImageView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
  }

  /**
   * Clears the base bindings and this screen's view fields.
   */
  public static void reset(EditPswActivity target) {
    // Base fields are cleared as well, mirroring inject.
    BaseActivity$$ViewInjector.reset(target);
    target.et_oldPsw = null;
    target.et_newPsw = null;
    target.btn_submit = null;
    target.im_oldPswVisable = null;
    target.im_newPswVisable = null;
  }
}
