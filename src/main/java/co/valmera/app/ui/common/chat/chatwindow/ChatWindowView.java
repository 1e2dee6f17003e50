/*
 * Declares what a chat window screen must offer to the code that drives it. This includes getters
 * for the conversation, participant, unread count, connectivity and loading state, and commands to
 * show messages, previews, pinned content, toasts and errors. It extends AnnouncementPresenterBase
 * with the same type parameter V, bounded by OnlinePayView, so every member of that base is also
 * required. All behaviour lives in the implementations.
 */
package co.valmera.app.ui.common.chat.chatwindow;

import base.AnnouncementPresenterBase;
import base.OnlinePayView;

import co.valmera.app.data.model.chat.DbMessage;
import co.valmera.app.data.model.chat.DbParticipant;
import co.valmera.app.data.model.chatV2.Conversation;
import co.valmera.app.data.model.chatV2.MessageV2;
import co.valmera.app.data.model.chatV2.ParentMessageDetails;
import co.valmera.app.data.model.chatV2.ReportAbusiveChat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import listeners.ParticipantActionListener;

public interface ChatWindowView<V extends OnlinePayView> extends AnnouncementPresenterBase<V> {

    void showParticipantMenu(String mobileNumber, ParticipantActionListener listener);

    String getDownloadUrl(String identifier);

    String getFileName(String title);

    String getMessageType(String type);

    void showTitle(String title);

    /**
     * The order is isPrivate, fileUrl, then contentType. fileUrl and contentType are both Strings,
     * so a swapped call still compiles; showShareOptions has the same order plus title.
     */
    void showMediaPreview(boolean isPrivate, String fileUrl, String contentType);

    void showShareOptions(boolean isPrivate, String fileUrl, String contentType, String title);

    void setUnreadCount(int unreadCountValue);

    String getAvatarUrl(String avatar);

    String getTimeLabel(String sentAtTime);

    Conversation getConversation();

    String getCurrentUserId();

    /**
     * messageStatus and conversationId are both int and follow the String id in that order, so the
     * compiler cannot catch a swap.
     */
    void updateMessageStatus(String currentMessageId, int messageStatus, int conversationId);

    void setConversation(Conversation conversationData);

    /**
     * The second argument is an int rather than a boolean, so its allowed values are set by the
     * implementation.
     */
    void showDisappearingInfo(String expiresAt, int openDisappearingModeInfoEnable);

    void hideKeyboard();

    DbParticipant getParticipant();

    void setParticipant(DbParticipant participant);

    void copyMessage(MessageV2 copiedMessageText);

    int getUnreadCount();

    boolean isBlocked();

    void showError(String s);

    void reportMessage(ReportAbusiveChat reportMsg);

    String getReplyText(String replyToMessageId);

    /**
     * size comes before messageType and both are int, so argument order must be kept by hand.
     */
    void sendReplyMessage(String type, String mediaName, MessageV2 replyMsgObj, int size, int messageType);

    void showLink(String url);

    boolean isConnected();

    void showMessages(ArrayList<DbMessage> addAllData);

    boolean isMessageDeletable(MessageV2 deleteMessageItem);

    void addMembers(String localInstituteId, List<String> moderatorIds);

    void showPinnedMessage(int messageType, String mediaType, String messageText);

    void showToast(String message);

    boolean isMessagePinned(MessageV2 message);

    void showUserName(String firstName, String lastName);

    void sendFileMessage(File file, int fileType, String attachmentName, boolean isTextMessage,
                         ParentMessageDetails data);

    String getMessageText(MessageV2 obj);

    String getMessageSenderName(String prefix);

    boolean isLoading();

    int getPosition();
}
