package session;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import co.valmera.app.data.model.antmedia.Events;
import co.valmera.app.data.model.antmedia.Messages;
import co.valmera.app.data.model.antmedia.RoomParticipants;
import co.valmera.app.utils.RxBus;
import hms.HmsSdkHolder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import live.hms.video.error.HMSException;
import live.hms.video.sdk.HMSActionResultListener;
import live.hms.video.sdk.HMSSDK;

/**
 * The live class's session: its participants and the users who joined, the chat messages and their unread count,
 * the session bus the screen's parts talk over, and leaving or ending the room.
 */
public final class SessionManager {

    private static SessionManager instance;

    private final RxBus eventBus = new RxBus();
    private final ArrayList<RoomParticipants> participants = new ArrayList<>();
    private final List<Events> userList = new ArrayList<>();
    private final List<Messages> messages = new ArrayList<>();
    private final AtomicBoolean chatDisabled = new AtomicBoolean(false);
    private final String participantHash = UUID.randomUUID().toString();
    private boolean chatOpen;
    private int unreadCount;
    private final MutableLiveData<Integer> unreadCountData = new MutableLiveData<>(0);
    private boolean sessionEnded;
    private boolean micEnabled = true;
    private boolean camEnabled = true;
    private String sessionState;

    public static synchronized SessionManager getInstance() {
        if (instance == null) instance = new SessionManager();
        return instance;
    }

    public RxBus getEventBus() {
        return eventBus;
    }

    public ArrayList<RoomParticipants> getParticipants() {
        return participants;
    }

    public List<Events> getUserList() {
        return userList;
    }

    public List<Messages> getMessages() {
        return messages;
    }

    public AtomicBoolean getChatDisabled() {
        return chatDisabled;
    }

    public String getParticipantHash() {
        return participantHash;
    }

    /** A chat message; it counts as unread while the chat is not open. */
    public void addMessage(Messages message) {
        messages.add(message);
        if (!chatOpen) unreadCount++;
        unreadCountData.postValue(unreadCount);
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    /** The unread count as it changes. */
    public LiveData<Integer> getUnreadCountData() {
        return unreadCountData;
    }

    public void onChatOpened() {
        chatOpen = true;
        unreadCount = 0;
        unreadCountData.postValue(0);
    }

    public void resetUnreadCount() {
        chatOpen = false;
        unreadCount = 0;
        unreadCountData.postValue(0);
    }

    public void notifyParticipantsChanged() {
        eventBus.send(participants);
    }

    /** A user who left: dropped from the users who joined and from the participants (their peer, by its id). */
    public void leftSession(Events event) {
        removeUser(event);
        if (participants.removeIf(p -> event.getPeerId().equals(p.getConnectionID()))) notifyParticipantsChanged();
    }

    /** A participant replaced by a newer join of the same user. */
    public void removeParticipant(Events event) {
        removeUser(event);
        participants.removeIf(p -> event.getPeerId().equals(p.getUniqueID()));
    }

    private void removeUser(Events event) {
        userList.removeIf(u -> u.getConnectionId().equals(event.getConnectionId()) || u.getPeerId().equals(event.getPeerId()));
    }

    public boolean isJoined() {
        HMSSDK sdk = HmsSdkHolder.sdk;
        return sdk != null && sdk.getRoom() != null;
    }

    public void leaveRoom() {
        HMSSDK sdk = HmsSdkHolder.sdk;
        if (sdk != null) sdk.leave();
    }

    /** Ends the room for everyone in it. */
    public void endRoom() {
        HMSSDK sdk = HmsSdkHolder.sdk;
        if (sdk == null) return;
        sdk.endRoom("The tutor ended the class", true, new HMSActionResultListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(HMSException error) {
            }
        });
    }

    public boolean isSessionEnded() {
        return sessionEnded;
    }

    public void setSessionEnded(boolean ended) {
        sessionEnded = ended;
    }

    public void setMicEnabled(boolean enabled) {
        micEnabled = enabled;
        HmsSdkHolder.INSTANCE.setMicEnabled(enabled);
    }

    public void setCamEnabled(boolean enabled) {
        camEnabled = enabled;
        HmsSdkHolder.INSTANCE.setVideoEnabled(enabled);
    }

    public void updateMediaState(boolean mic, boolean cam) {
        micEnabled = mic;
        camEnabled = cam;
    }

    public boolean isMicEnabled() {
        return micEnabled;
    }

    public boolean isCamEnabled() {
        return camEnabled;
    }

    /** The publishing state: paused or not, its code and message. */
    public void updateSessionState(boolean paused, int code, String message) {
        sessionState = (paused ? "paused" : "live") + " " + code + " " + message;
    }

    public String getSessionState() {
        return sessionState;
    }
}
