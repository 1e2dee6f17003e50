/*
 * Binds the chat window activity's layout views to its fields and wires seven clickable views to
 * the activity's handler methods, then undoes all of it in unbind. The constructor looks up each
 * view by resource id under the given root view and casts it to the field's type. For clickable
 * views it also attaches a debouncing listener that calls back into the activity. References to
 * the clicked views are kept on this object so unbind can detach their listeners, including the
 * two that have no field on the activity. The constructor runs once after the layout exists, and
 * unbind may succeed only once afterwards.
 */
package co.valmera.app.ui.common.chat.chatwindow;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import co.valmera.app.R;

import com.github.siyamed.shapeimageview.CircularImageView;

public class ChatWindowActivity_ViewBinding implements Unbinder {
  /**
   * Activity whose fields get filled. unbind sets this to null, and that null is also how a second
   * unbind call is detected.
   */
  public ChatWindowActivity target;

  /**
   * Held apart from target.layoutBackImage so unbind can still clear the listener after the
   * target's fields are nulled. The other View fields below serve the same role for their
   * clickable views.
   */
  public View viewLayoutBackImage;

  public View viewImageViewInfo;

  public View viewLayoutSendChatMessage;

  public View viewDismissReplyLayoutImage;

  public View viewScrollTopToBottom;

  /**
   * layoutSendVoiceNote and layoutAttachment have no field on the activity, so this field and
   * viewLayoutAttachment are the only handles unbind has for removing their listeners.
   */
  public View viewLayoutSendVoiceNote;

  public View viewLayoutAttachment;

  /**
   * source is the root searched for every id. If a required view is missing or has the wrong
   * class, the ButterKnife Utils call throws, and the description string names the field or method
   * in the error. Any fields assigned before that point stay assigned.
   */
  public ChatWindowActivity_ViewBinding(final ChatWindowActivity target, View source) {
    this.target = target;

    // Reused for each view that needs both a field and a click listener, so one lookup feeds the
    // cast, the stored reference and setOnClickListener.
    View view;
    // Looked up untyped first because the raw View is both cast into the field and kept in
    // viewLayoutBackImage. The same lookup, cast, store and listen sequence repeats for every
    // clickable view that has a field.
    view = Utils.findRequiredView(source, R.id.layoutBackImage, "field 'layoutBackImage' and method 'onBackClicked'");
    target.layoutBackImage = Utils.castView(view, R.id.layoutBackImage, "field 'layoutBackImage'", LinearLayout.class);
    viewLayoutBackImage = view;
    // DebouncingOnClickListener routes clicks to doClick but drops repeats that arrive in quick
    // succession, so a rapid double tap on back does not fire onBackClicked back to back.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onBackClicked();
      }
    });
    // Views with no click handler are found and cast in one call. Field and id names can differ,
    // as here where imageViewProfile comes from iv_user_image, so renaming an id in the layout
    // means changing the R.id reference here, not the field.
    target.imageViewProfile = Utils.findRequiredViewAsType(source, R.id.iv_user_image, "field 'imageViewProfile'", CircularImageView.class);
    target.textViewChatsTitle = Utils.findRequiredViewAsType(source, R.id.textViewChatsTitle, "field 'textViewChatsTitle'", TextView.class);
    target.textViewChatsSubTitle = Utils.findRequiredViewAsType(source, R.id.textViewChatsSubTitle, "field 'textViewChatsSubTitle'", TextView.class);
    target.ivOnlineStatus = Utils.findRequiredViewAsType(source, R.id.iv_online_status, "field 'ivOnlineStatus'", ImageView.class);
    // The info icon is both a field and a clickable view, so it follows the same untyped-lookup
    // pattern as the back layout.
    view = Utils.findRequiredView(source, R.id.imageViewInfo, "field 'imageViewInfo' and method 'onChatInfoClicked'");
    target.imageViewInfo = Utils.castView(view, R.id.imageViewInfo, "field 'imageViewInfo'", ImageView.class);
    viewImageViewInfo = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onChatInfoClicked();
      }
    });
    target.swipeRefreshLayoutChatWindow = Utils.findRequiredViewAsType(source, R.id.swipeRefreshLayoutChatWindow, "field 'swipeRefreshLayoutChatWindow'", SwipeRefreshLayout.class);
    target.recyclerViewMessagesChat = Utils.findRequiredViewAsType(source, R.id.recyclerViewMessagesChat, "field 'recyclerViewMessagesChat'", RecyclerView.class);
    // The progressBar field is bound from id progressBarChat.
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBarChat, "field 'progressBar'", ProgressBar.class);
    target.textViewInternetBanner = Utils.findRequiredViewAsType(source, R.id.textViewInternetBanner, "field 'textViewInternetBanner'", TextView.class);
    target.editTextChatWindow = Utils.findRequiredViewAsType(source, R.id.editTextChatWindow, "field 'editTextChatWindow'", EditText.class);
    // llMessageSend is bound to id layoutMessageEditor, while ll_message_editor below uses its own
    // id, so the two fields refer to different views.
    target.llMessageSend = Utils.findRequiredViewAsType(source, R.id.layoutMessageEditor, "field 'llMessageSend'", LinearLayout.class);
    // Tapping this layout calls onSendMessageClicked. The activity also keeps the view in
    // layoutSendChatMessage, next to the separately bound ivSendMessage icon.
    view = Utils.findRequiredView(source, R.id.layoutSendChatMessage, "field 'layoutSendChatMessage' and method 'onSendMessageClicked'");
    target.layoutSendChatMessage = Utils.castView(view, R.id.layoutSendChatMessage, "field 'layoutSendChatMessage'", LinearLayout.class);
    viewLayoutSendChatMessage = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSendMessageClicked();
      }
    });
    target.ivSendMessage = Utils.findRequiredViewAsType(source, R.id.iv_send_message, "field 'ivSendMessage'", ImageView.class);
    target.layoutRepliesToggler = Utils.findRequiredViewAsType(source, R.id.layoutRepliesToggler, "field 'layoutRepliesToggler'", LinearLayout.class);
    target.ll_message_editor = Utils.findRequiredViewAsType(source, R.id.ll_message_editor, "field 'll_message_editor'", LinearLayout.class);
    target.rlNoMessages = Utils.findRequiredViewAsType(source, R.id.rl_no_messages, "field 'rlNoMessages'", RelativeLayout.class);
    target.tvDisappearingGroupExpiresAtText = Utils.findRequiredViewAsType(source, R.id.tvDisappearingGroupExpiresAtText, "field 'tvDisappearingGroupExpiresAtText'", TextView.class);
    target.llContent = Utils.findRequiredViewAsType(source, R.id.llContent, "field 'llContent'", LinearLayout.class);
    target.llHeaderContainer = Utils.findRequiredViewAsType(source, R.id.llHeaderContainer, "field 'llHeaderContainer'", LinearLayout.class);
    target.layoutNameAndStatus = Utils.findRequiredViewAsType(source, R.id.layoutNameAndStatus, "field 'layoutNameAndStatus'", RelativeLayout.class);
    target.replyLayout = Utils.findRequiredViewAsType(source, R.id.replyLayout, "field 'replyLayout'", ConstraintLayout.class);
    target.parentUserText = Utils.findRequiredViewAsType(source, R.id.parentTextUserName, "field 'parentUserText'", TextView.class);
    target.parentTextReplyingTo = Utils.findRequiredViewAsType(source, R.id.parentTextReplyingTo, "field 'parentTextReplyingTo'", TextView.class);
    // The close icon on the reply preview is both a field and a click target that calls
    // onDismissClick.
    view = Utils.findRequiredView(source, R.id.dismissReplyLayoutImage, "field 'dismissReplyLayoutImage' and method 'onDismissClick'");
    target.dismissReplyLayoutImage = Utils.castView(view, R.id.dismissReplyLayoutImage, "field 'dismissReplyLayoutImage'", ImageView.class);
    viewDismissReplyLayoutImage = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onDismissClick();
      }
    });
    target.replyMetaImgaePreview = Utils.findRequiredViewAsType(source, R.id.replyMetaImgaePreview, "field 'replyMetaImgaePreview'", ImageView.class);
    // containerPinnedChats is filled from id containerPinnedChat, and tvReadMore below from
    // tvPinnedReadMore. These are more cases where field and id names differ.
    target.containerPinnedChats = Utils.findRequiredViewAsType(source, R.id.containerPinnedChat, "field 'containerPinnedChats'", ConstraintLayout.class);
    target.tvPinnedMessageHeading = Utils.findRequiredViewAsType(source, R.id.tvPinnedMessageHeading, "field 'tvPinnedMessageHeading'", TextView.class);
    target.tvReadMore = Utils.findRequiredViewAsType(source, R.id.tvPinnedReadMore, "field 'tvReadMore'", TextView.class);
    target.pinnedMessageText = Utils.findRequiredViewAsType(source, R.id.pinnedMessageText, "field 'pinnedMessageText'", TextView.class);
    target.icPinnedMessage = Utils.findRequiredViewAsType(source, R.id.icPinnedMessage, "field 'icPinnedMessage'", ImageView.class);
    target.icClosePinnedMessage = Utils.findRequiredViewAsType(source, R.id.icClosePinnedMessage, "field 'icClosePinnedMessage'", ImageView.class);
    target.pinnedMediaImageView = Utils.findRequiredViewAsType(source, R.id.pinnedMediaImageView, "field 'pinnedMediaImageView'", ImageView.class);
    target.pinnedMediaDownload = Utils.findRequiredViewAsType(source, R.id.pinnedMediaDownload, "field 'pinnedMediaDownload'", ImageView.class);
    target.pinnedMediaType = Utils.findRequiredViewAsType(source, R.id.pinnedMediaType, "field 'pinnedMediaType'", TextView.class);
    target.pinnedMediaFileName = Utils.findRequiredViewAsType(source, R.id.pinnedMediaFileName, "field 'pinnedMediaFileName'", TextView.class);
    // The field is scrollTopToBottom, but a click calls scrollListToBottom.
    view = Utils.findRequiredView(source, R.id.scrollTopToBottom, "field 'scrollTopToBottom' and method 'scrollListToBottom'");
    target.scrollTopToBottom = Utils.castView(view, R.id.scrollTopToBottom, "field 'scrollTopToBottom'", ImageView.class);
    viewScrollTopToBottom = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.scrollListToBottom();
      }
    });
    target.clPinnedMessageMediaView = Utils.findRequiredViewAsType(source, R.id.clPinnedMessageMediaView, "field 'clPinnedMessageMediaView'", ConstraintLayout.class);
    target.llPinMessageForText = Utils.findRequiredViewAsType(source, R.id.llPinMessageForText, "field 'llPinMessageForText'", LinearLayout.class);
    target.scrollViewForText = Utils.findRequiredViewAsType(source, R.id.scrollViewForText, "field 'scrollViewForText'", NestedScrollView.class);
    // Only a listener is attached here. The description names just the method because the activity
    // holds no field for this view.
    view = Utils.findRequiredView(source, R.id.layoutSendVoiceNote, "method 'recordAndSendAudio'");
    viewLayoutSendVoiceNote = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.recordAndSendAudio();
      }
    });
    // Same listener-only binding as the voice note layout; onAttachClicked is the handler.
    view = Utils.findRequiredView(source, R.id.layoutAttachment, "method 'onAttachClicked'");
    viewLayoutAttachment = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onAttachClicked();
      }
    });
  }

  /**
   * Setting this.target to null before clearing the fields makes a second call fail fast with
   * IllegalStateException instead of repeating the work.
   */
  @Override
  public void unbind() {
    ChatWindowActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing every bound field drops the activity's references into the view tree. Activity code
    // that reads these fields after unbind sees null.
    target.layoutBackImage = null;
    target.imageViewProfile = null;
    target.textViewChatsTitle = null;
    target.textViewChatsSubTitle = null;
    target.ivOnlineStatus = null;
    target.imageViewInfo = null;
    target.swipeRefreshLayoutChatWindow = null;
    target.recyclerViewMessagesChat = null;
    target.progressBar = null;
    target.textViewInternetBanner = null;
    target.editTextChatWindow = null;
    target.llMessageSend = null;
    target.layoutSendChatMessage = null;
    target.ivSendMessage = null;
    target.layoutRepliesToggler = null;
    target.ll_message_editor = null;
    target.rlNoMessages = null;
    target.tvDisappearingGroupExpiresAtText = null;
    target.llContent = null;
    target.llHeaderContainer = null;
    target.layoutNameAndStatus = null;
    target.replyLayout = null;
    target.parentUserText = null;
    target.parentTextReplyingTo = null;
    target.dismissReplyLayoutImage = null;
    target.replyMetaImgaePreview = null;
    target.containerPinnedChats = null;
    target.tvPinnedMessageHeading = null;
    target.tvReadMore = null;
    target.pinnedMessageText = null;
    target.icPinnedMessage = null;
    target.icClosePinnedMessage = null;
    target.pinnedMediaImageView = null;
    target.pinnedMediaDownload = null;
    target.pinnedMediaType = null;
    target.pinnedMediaFileName = null;
    target.scrollTopToBottom = null;
    target.clPinnedMessageMediaView = null;
    target.llPinMessageForText = null;
    target.scrollViewForText = null;

    // Listeners are removed through the stored views because each anonymous listener captures
    // target. Leaving them attached would keep the activity reachable from the views.
    viewLayoutBackImage.setOnClickListener(null);
    viewLayoutBackImage = null;
    viewImageViewInfo.setOnClickListener(null);
    viewImageViewInfo = null;
    viewLayoutSendChatMessage.setOnClickListener(null);
    viewLayoutSendChatMessage = null;
    viewDismissReplyLayoutImage.setOnClickListener(null);
    viewDismissReplyLayoutImage = null;
    viewScrollTopToBottom.setOnClickListener(null);
    viewScrollTopToBottom = null;
    viewLayoutSendVoiceNote.setOnClickListener(null);
    viewLayoutSendVoiceNote = null;
    viewLayoutAttachment.setOnClickListener(null);
    viewLayoutAttachment = null;
  }
}
