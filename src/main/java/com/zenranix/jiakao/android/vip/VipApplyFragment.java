/*
 * Runs the VIP guarantee application step, showing either an entry form (name, phone, two photos
 * and a choice between two apply types) or a result page. Which one appears depends on whether
 * settings mark the application as submitted or an ApproveResult is held. Photos are picked
 * through SelectImageActivity, and their paths arrive in onActivityResult. submitApply validates
 * the form, then on a background thread uploads both images, sends a UserInfo through ApproveApi
 * and posts the outcome back to the UI thread. The chosen type is kept both in the type field and
 * in settings, and createResultView reads it back from settings to word the result page.
 */
package com.zenranix.jiakao.android.vip;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.mucang.android.account.AccountManager;
import cn.mucang.android.account.data.AuthUser;
import cn.mucang.android.album.library.activity.SelectImageActivity;
import cn.mucang.android.core.api.ImageUploadResult;
import cn.mucang.android.core.api.exception.ApiException;
import cn.mucang.android.core.api.exception.HttpException;
import cn.mucang.android.core.api.exception.InternalException;
import cn.mucang.android.core.config.AppRuntime;
import cn.mucang.android.core.ui.UiUtils;
import cn.mucang.android.core.upload.ImageUploader;
import cn.mucang.android.core.utils.MiscUtils;
import cn.mucang.android.core.utils.ProfileUtils;
import cn.mucang.android.share.ShareManager;

import com.zenranix.jiakao.android.R;
import com.zenranix.jiakao.android.api.ApproveApi;
import com.zenranix.jiakao.android.data.ApproveResult;
import com.zenranix.jiakao.android.data.MyApplication;
import com.zenranix.jiakao.android.data.UserInfo;
import com.zenranix.jiakao.android.ui.common.DrawableCenterButton;
import com.zenranix.jiakao.android.utils.AppHelper;
import com.zenranix.jiakao.android.utils.BitmapUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

public class VipApplyFragment extends VipBaseFragment {
    /**
     * The two request codes tell onActivityResult which preview and path a picked photo belongs
     * to: 77 is the receipt photo, 777 the score photo.
     */
    private static final int REQUEST_RECEIPT_PHOTO = 77;
    private static final int REQUEST_SCORE_PHOTO = 777;
    /**
     * Review outcome shown on the result page; null means no outcome is known yet. It is saved in
     * onSaveInstanceState so it survives the fragment being recreated.
     */
    private ApproveResult approveResult;
    private ImageView receiptPhotoView;
    private ImageView scorePhotoView;
    /**
     * Both paths are set only in onActivityResult, and validateInput passes only when both are
     * non-empty.
     */
    private String receiptPhotoPath;
    private String scorePhotoPath;
    private EditText nameEdit;
    private EditText phoneEdit;
    private TextView nameError;
    private TextView phoneTips;
    /**
     * "0" means the left radio option and "1" the right one; every change is also written to
     * settings.setApplyType.
     */
    private String type = "0";
    private ApproveApi approveApi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // An approveResult already given through setApproveResult before onCreate wins over
            // the copy restored from the saved state.
            if (approveResult == null) {
                approveResult = (ApproveResult) savedInstanceState.getSerializable("approveResult");
            }
        }
        approveApi = new ApproveApi();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("approveResult", approveResult);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout_* attributes are not resolved against the
        // container.
        rootView = (LinearLayout) inflater.inflate(R.layout.vip_step_4, null);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        stepContent = (LinearLayout) view.findViewById(R.id.step_content);
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.step4_radio_group);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Each branch moves the underline to the checked side and persists the type, so
                // createResultView and later visits see the same choice.
                if (i == R.id.step4_rb_left) {
                    findViewById(R.id.line_left).setVisibility(View.VISIBLE);
                    findViewById(R.id.line_right).setVisibility(View.INVISIBLE);
                    type = "0";
                    settings.setApplyType(type);
                } else if (i == R.id.step4_rb_right) {
                    findViewById(R.id.line_right).setVisibility(View.VISIBLE);
                    findViewById(R.id.line_left).setVisibility(View.INVISIBLE);
                    type = "1";
                    settings.setApplyType(type);
                }
            }
        });
        // check() fires the listener above when the selection changes, so the lines and the type
        // follow the stored value. Any stored value other than "0", including null, selects the
        // right option.
        if ("0".equals(settings.getApplyType())) {
            radioGroup.check(R.id.step4_rb_left);
        } else {
            radioGroup.check(R.id.step4_rb_right);
        }
        // Runs after the radio group is wired because it may hide that group again.
        updateStepContent();
    }

    public void setApproveResult(ApproveResult approveResult) {
        this.approveResult = approveResult;
    }

    private void updateStepContent() {
        // Either flag is enough to show the result page, and the type selector and its underline
        // are hidden there.
        if (settings.isApplySubmitted() || approveResult != null)  {
            // 已上传资料
            findViewById(R.id.step4_radio_group).setVisibility(View.GONE);
            findViewById(R.id.line_content).setVisibility(View.GONE);
            showStep(createResultView());
        } else {
            findViewById(R.id.step4_radio_group).setVisibility(View.VISIBLE);
            findViewById(R.id.line_content).setVisibility(View.VISIBLE);
            showStep(createInfoView());
        }
    }

    /**
     * 1、检查电话，姓名是否为空
     * 2、姓名，电话校验
     */
    private boolean validateInput() {
        // Both checks run before anything is combined, so both error labels are refreshed in one
        // pass instead of stopping at the first failure.
        boolean isPhoneOk = checkPhone(phoneEdit.getText().toString());
        boolean isNameOk = checkName(nameEdit.getText().toString());
        if (isPhoneOk) {
            phoneTips.setVisibility(View.GONE);
        } else {
            phoneTips.setVisibility(View.VISIBLE);
        }
        if (isNameOk) {
            nameError.setVisibility(View.GONE);
        } else {
            nameError.setVisibility(View.VISIBLE);
        }
        // A missing photo only produces a toast; the text fields are flagged through their own
        // labels above.
        if (MiscUtils.isEmpty(scorePhotoPath) || MiscUtils.isEmpty(receiptPhotoPath)) {
            UiUtils.showToast("请上传相关图片");
        }
        // Example: a valid phone and name with only the receipt photo picked gives false.
        return MiscUtils.isNotEmpty(scorePhotoPath)
                && MiscUtils.isNotEmpty(receiptPhotoPath)
                && isPhoneOk
                && isNameOk;
    }

    /**
     * 1、上传图片
     * 2、提交信息
     */
    private void submitApply() {
        if (validateInput()) {
            final AuthUser authUser = AccountManager.getInstance().getCurrentUser();
            // With no signed-in user the submit click does nothing at all: no dialog and no
            // message.
            if (authUser != null) {
                // The dialog is shown on the UI thread before the background work starts, and
                // every outcome below dismisses it through postOnUiThread.
                final ProgressDialog progressDialog = UiUtils.showProgressDialog(getActivity(), "正在提交...");
                AppRuntime.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ImageUploader uploader = new ImageUploader("jiakaovip-image", "YOUR_UPLOAD_KEY");
                            // The uploads run one after another on the worker thread, so an
                            // exception from the score upload skips the receipt upload and goes
                            // straight to the catch blocks.
                            final ImageUploadResult scoreUpload = uploader.upload(new File(scorePhotoPath));
                            final ImageUploadResult receiptUpload = uploader.upload(new File(receiptPhotoPath));
                            // A null result from either upload means nothing is submitted.
                            if (scoreUpload != null && receiptUpload != null) {
                                final UserInfo userInfo = new UserInfo();
                                userInfo.authToken = authUser.getAuthToken();
                                userInfo.carStyle = AppHelper.getCarStyle2().getCarStyle();
                                userInfo.kemuStyle = AppHelper.getKemuStyle2().getKemuStyle();
                                // The apply type ("0" or "1") is sent in the email field of
                                // UserInfo.
                                userInfo.email = type;
                                String bir = settings.getBirthday();
                                // With a stored birthday, the birthday and the profile gender are
                                // sent. Without one, only birthdayMissing is set, to the string
                                // "true".
                                if (MiscUtils.isNotEmpty(bir)) {
                                    userInfo.birthday = bir;
                                    userInfo.gender = ProfileUtils.getGender();
                                } else {
                                    userInfo.birthdayMissing = String.valueOf(true);
                                }
                                userInfo.name = nameEdit.getText().toString().trim();
                                userInfo.phone = phoneEdit.getText().toString().trim();
                                userInfo.signature = getSignature();
                                // The score photo URL is sent in the address field and the receipt
                                // photo URL in the avatar field.
                                userInfo.address = scoreUpload.getUrl();
                                userInfo.avatar = receiptUpload.getUrl();
                                // Blocking call on the worker thread; its result is kept in a
                                // final local so the UI runnable can read it.
                                final boolean success = approveApi.submit(userInfo);
                                AppRuntime.postOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // When the server answers false, the progress dialog is
                                        // dismissed and a failure message is shown.
                                        if (success) {
                                            // applySubmitted must be set before updateStepContent,
                                            // because that flag is what makes it replace the form
                                            // with the result page. With no approveResult, that
                                            // page shows the pending wording for status 0.
                                            MyApplication.getInstance().setApproveResult(null);
                                            settings.setApplySubmitted(true);
                                            // 提交成功, 更新内容
                                            updateStepContent();
                                            progressDialog.dismiss();
                                            UiUtils.showToast("提交成功，请耐心等待审核。");
                                        } else {
                                            progressDialog.dismiss();
                                            UiUtils.showToast("提交失败，请您稍后再试。");
                                        }
                                    }
                                });
                            } else {
                                UiUtils.showToast("图片上传失败，请您稍后再试。");
                                // The dismiss is posted because the dialog was created on the UI
                                // thread.
                                AppRuntime.postOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.dismiss();
                                    }
                                });
                            }

                        } catch (InternalException e) {
                            // Each of the three library exception types shows its own message; any
                            // other exception falls to the last catch, which shows the generic
                            // failure text.
                            UiUtils.showToast(e.getMessage());
                            AppRuntime.postOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                }
                            });
                            e.printStackTrace();
                        } catch (HttpException e) {
                            UiUtils.showToast(e.getMessage());
                            AppRuntime.postOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                }
                            });
                            e.printStackTrace();
                        } catch (ApiException e) {
                            UiUtils.showToast(e.getMessage());
                            AppRuntime.postOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                }
                            });
                            e.printStackTrace();
                        } catch (Exception e) {
                            // Here the toast is shown inside the posted runnable, after the dialog
                            // is dismissed.
                            AppRuntime.postOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                    UiUtils.showToast("提交失败，请您稍后再试。");
                                }
                            });
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }
    /**
     * 填写资料
     */
    private View createInfoView() {
        // Each call inflates a fresh form and rebinds the view fields that validateInput and
        // onActivityResult use, so those fields always point at the most recently built form.
        View view = View.inflate(getActivity(), R.layout.vip_step_4_1, null);
        view.findViewById(R.id.step4_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 1. 上传图片
                // 2. 提交信息
                submitApply();
            }
        });
        scorePhotoView = (ImageView) view.findViewById(R.id.step4_chengji);
        receiptPhotoView = (ImageView) view.findViewById(R.id.step4_shoulipinzheng);

        phoneEdit = (EditText) view.findViewById(R.id.step4_phone);
        nameEdit = (EditText) view.findViewById(R.id.step4_name);
        phoneTips = (TextView) view.findViewById(R.id.step4_phone_tips);
        nameError = (TextView) view.findViewById(R.id.step4_name_error);
        phoneEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // The check runs only when focus is lost and only for non-empty text, so an empty
                // field shows no error until submit calls validateInput.
                if (!b) {
                    // 失去焦距
                    String mobile = phoneEdit.getText().toString();
                    if (MiscUtils.isNotEmpty(mobile)) {
                        if (checkPhone(mobile)) {
                            phoneTips.setVisibility(View.GONE);
                        } else {
                            phoneTips.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });
        nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // 失去焦距
                if (!b) {
                    String name = nameEdit.getText().toString();
                    if (MiscUtils.isNotEmpty(name)) {
                        if (checkName(name)) {
                            nameError.setVisibility(View.GONE);
                        } else {
                            nameError.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });
        scorePhotoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the picker for exactly one image; the chosen path comes back in the
                // "image_selected" list handled in onActivityResult.
                Intent intent = new Intent(getActivity(), SelectImageActivity.class);
                intent.putExtra("image_select_count", 1);
                startActivityForResult(intent, REQUEST_SCORE_PHOTO);
            }
        });
        receiptPhotoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SelectImageActivity.class);
                intent.putExtra("image_select_count", 1);
                startActivityForResult(intent, REQUEST_RECEIPT_PHOTO);
            }
        });

        view.findViewById(R.id.step4_sample_chengji).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing 0 skips setImageResource, so the dialog shows whatever the sample
                // layout's image view holds by default.
                showPhotoSample(0);
            }
        });
        view.findViewById(R.id.step4_sample_pinzheng).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhotoSample(R.drawable.jiakao_vip_photo_slpz);
            }
        });
        return view;
    }

    private void showPhotoSample(final int pic) {
        // Full-screen dialog whose whole content view dismisses it when tapped.
        final Dialog dialog = new Dialog(getActivity(), R.style.core__full_screen_dialog);
        View view = View.inflate(getActivity(), R.layout.view_photo_sample, null);
        ImageView image = (ImageView) view.findViewById(R.id.image);
        if (pic != 0) {
            image.setImageResource(pic);
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(view);
        dialog.show();
    }

    /**
     * 审核结果页
     */
    private View createResultView() {
        View view = View.inflate(getActivity(), R.layout.vip_step_5, null);
        ImageView resultImage = (ImageView) view.findViewById(R.id.step_5_image);
        TextView resultDesc = (TextView) view.findViewById(R.id.step_5_desc);
        TextView resultTips = (TextView) view.findViewById(R.id.step_5_tips);
        DrawableCenterButton goLong = (DrawableCenterButton) view.findViewById(R.id.step_5_button);
        // With no result the status is 0 (pending wording), 2 shows the failure page, and any
        // other value shows the approved page.
        final int status = approveResult != null ? approveResult.status : 0;
        if (status == 0) {
            if ("0".equals(settings.getApplyType())) {
                resultDesc.setText("恭喜即将获得40元的赔偿，工作人员将在7个工作日内，审核您的申请。");
                goLong.setText("天降40无，好开心");
            } else {
                resultDesc.setText("恭喜即将获得满分大礼包，工作人员将在7个工作日内，审核您的申请。");
                goLong.setText("分享我的喜悦");
            }
        } else if (status == 2){
            resultTips.setText("您资料不全，审核失败。");
            resultImage.setImageResource(R.drawable.jiakao_vip_icon_fall);
            resultDesc.setText(approveResult.approveDesc);
            goLong.setCompoundDrawables(null, null, null, null);
            goLong.setText("重新提交");
            // Retrying is disabled when the current car style differs from the one stored in the
            // result or the result says applyAble is false. For example, a failure recorded for
            // one car style cannot be resubmitted after the user switches to another.
            if (!AppHelper.getCarStyle2().getCarStyle().equals(approveResult.carStyle)
                    || !approveResult.applyAble) {
                goLong.setEnabled(false);
            }
        } else {
            resultTips.setText("恭喜，审核通过！");
            if ("0".equals(settings.getApplyType())) {
                resultImage.setImageResource(R.drawable.jiakao_vip_icon_coin);
                resultDesc.setText("恭喜即将获得40元的赔偿，工作人员将在7个工作日内，与您联系。");
                goLong.setText("天降40无，好开心");
            } else {
                resultImage.setImageResource(R.drawable.jiakao_vip_icon_box);
                resultDesc.setText("恭喜即将获得满分大礼包，工作人员将在7个工作日内，与您联系。");
                goLong.setText("分享我的喜悦");
            }
        }
        // status is captured when the view is built, so the click always acts on the outcome that
        // was shown.
        goLong.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 点击逻辑有差别
                if (status == 2) {
                    // approveResult must be null and applySubmitted false before updateStepContent
                    // runs, or it would build the result page again instead of the form.
                    settings.setApplySubmitted(false);
                    settings.setReapply(true);
                    approveResult = null;
                    // 回到提交页
                    updateStepContent();
                    MyApplication.getInstance().setApproveResult(null);
                } else {
                    // Type "0" shares with no extra data. Otherwise the license name is always
                    // added, the subject name is added and the F share key is used only when the
                    // subject level is 3 or below, and higher levels use the C-F key without a
                    // subject.
                    if ("0".equals(settings.getApplyType())) {
                        ShareManager.getInstance().share("jiakaobaodian-Vip-S", null, null);
                    } else {
                        Map<String, String> map = new Hashtable<String, String>();
                        map.put("license", AppHelper.getCarStyle2().getStyleName());
                        if (settings.getSubjectLevel() <= 3) {
                            map.put("subject", AppHelper.getKemuStyle2().getKemuName());
                            ShareManager.getInstance().share("jiakaobaodian-Vip-F", map, null);
                        } else {
                            ShareManager.getInstance().share("jiakaobaodian-Vip-C-F", map, null);
                        }
                    }
                }
            }
        });
        return view;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick leaves the stored path and the preview unchanged.
        if (resultCode == Activity.RESULT_OK) {
            // 相应返回选择结果
            if (requestCode == REQUEST_RECEIPT_PHOTO) {
                final ArrayList<String> imageList = data.getStringArrayListExtra("image_selected");
                if (MiscUtils.isNotEmptyList(imageList)) {
                    try {
                        // The path is stored before decoding, so if loading the bitmap throws, the
                        // path is kept while the preview stays as it was.
                        receiptPhotoPath = imageList.get(0);
                        Bitmap bitmap = BitmapUtils.loadScaledBitmap(receiptPhotoPath, 150.0f, 140f, 20, 10);
                        receiptPhotoView.setImageBitmap(bitmap);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if ( requestCode == REQUEST_SCORE_PHOTO) {
                final ArrayList<String> imageList = data.getStringArrayListExtra("image_selected");
                if (MiscUtils.isNotEmptyList(imageList)) {
                    try {
                        scorePhotoPath = imageList.get(0);
                        Bitmap bitmap = BitmapUtils.loadScaledBitmap(scorePhotoPath, 150.0f, 140f, 20, 10);
                        scorePhotoView.setImageBitmap(bitmap);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // The base class is called after this fragment has handled its own request codes.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean checkPhone(final String phone) {
        // Validation is delegated entirely to MiscUtils.isPhoneNumber.
        return MiscUtils.isPhoneNumber(phone);
    }
    private boolean checkName(String name) {
        // A name passes only with 2 to 5 characters that AppHelper.isChineseOnly accepts; for
        // example, a six-character name fails on length alone.
        return !MiscUtils.isEmpty(name)
                && !MiscUtils.isEmpty(name)
                && name.length() >= 2
                && name.length() <= 5
                && AppHelper.isChineseOnly(name);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public String getStatName() {
        return "保过资格-申请查询";
    }
}
