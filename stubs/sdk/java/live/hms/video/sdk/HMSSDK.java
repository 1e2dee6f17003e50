// Stand-in for the 100ms Android SDK's entry point live.hms.video.sdk.HMSSDK (live.hms:android-sdk, not served here).
// There is no 100ms service: rooms live in this process. join() reads the room id and the role from the token the
// backend issued ("<roomId>:<role>"), answers onJoin with a local peer in that room and hands the room's session store;
// the other members of the room hear of joins, leaves, role and metadata changes, broadcast messages and the HLS
// state. startHLSStreaming publishes the meeting URL variants as the stream URLs. No media is captured or sent.
package live.hms.video.sdk;

import android.content.Context;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import live.hms.video.connection.stats.HMSStatsObserver;
import live.hms.video.error.HMSException;
import live.hms.video.media.settings.HMSTrackSettings;
import live.hms.video.media.settings.HMSVideoTrackSettings;
import live.hms.video.media.tracks.HMSLocalAudioTrack;
import live.hms.video.media.tracks.HMSLocalVideoTrack;
import live.hms.video.sdk.models.HMSConfig;
import live.hms.video.sdk.models.HMSHLSConfig;
import live.hms.video.sdk.models.HMSHLSMeetingURLVariant;
import live.hms.video.sdk.models.HMSHLSStreamingState;
import live.hms.video.sdk.models.HMSHLSVariant;
import live.hms.video.sdk.models.HMSLocalPeer;
import live.hms.video.sdk.models.HMSMessage;
import live.hms.video.sdk.models.HMSPeer;
import live.hms.video.sdk.models.HMSRemotePeer;
import live.hms.video.sdk.models.HMSRemovedFromRoom;
import live.hms.video.sdk.models.HMSRole;
import live.hms.video.sdk.models.HMSRoom;
import live.hms.video.sdk.models.enums.HMSPeerUpdate;
import live.hms.video.sdk.models.enums.HMSRoomUpdate;
import live.hms.video.sdk.models.enums.HMSTrackUpdate;
import live.hms.video.sessionstore.HmsSessionStore;

public class HMSSDK {

    private static final Map<String, HMSRoom> ROOMS = new HashMap<>();
    private static final Map<String, HmsSessionStore> STORES = new HashMap<>();
    private static final Map<String, List<HMSSDK>> MEMBERS = new HashMap<>();
    private static final List<String> ROLES = Arrays.asList("tutor", "student", "studenthandraise", "studentwebrtc");

    private final HMSTrackSettings trackSettings;
    private HMSUpdateListener listener;
    private HMSLocalPeer localPeer;
    private HMSRoom room;
    private HMSStatsObserver statsObserver;

    private HMSSDK(HMSTrackSettings trackSettings) {
        this.trackSettings = trackSettings;
    }

    public static class Builder {
        private HMSTrackSettings trackSettings;

        public Builder(Context context) {
        }

        public Builder setTrackSettings(HMSTrackSettings settings) {
            this.trackSettings = settings;
            return this;
        }

        public HMSSDK build() {
            return new HMSSDK(trackSettings);
        }
    }

    public void join(HMSConfig config, HMSUpdateListener updateListener) {
        String token = config.getAuthtoken();
        if (token == null || !token.contains(":")) {
            updateListener.onError(new HMSException(401, "InvalidTokenFormat", "The auth token names no room", "Invalid token", true));
            return;
        }
        String roomId = token.substring(0, token.indexOf(':'));
        String role = token.substring(token.indexOf(':') + 1);
        listener = updateListener;
        room = ROOMS.get(roomId);
        if (room == null) {
            room = new HMSRoom(roomId, "room-" + roomId);
            ROOMS.put(roomId, room);
            STORES.put(roomId, new HmsSessionStore());
        }
        HMSVideoTrackSettings video = trackSettings == null ? null : trackSettings.getVideoSettings();
        String id = UUID.randomUUID().toString();
        localPeer = new HMSLocalPeer(id, config.getUserName(), config.getUserName(), new HMSRole(role), config.getMetadata(),
                new HMSLocalAudioTrack("audio-" + id), video == null ? null : new HMSLocalVideoTrack("video-" + id, video));
        room.getPeerList().add(localPeer);
        List<HMSSDK> members = MEMBERS.get(roomId);
        if (members == null) {
            members = new ArrayList<>();
            MEMBERS.put(roomId, members);
        }
        List<HMSSDK> others = new ArrayList<>(members);
        members.add(this);
        updateListener.onJoin(room);
        for (HMSSDK other : others) other.listener.onPeerUpdate(HMSPeerUpdate.PEER_JOINED, localPeer);
        updateListener.onSessionStoreAvailable(STORES.get(roomId));
        if (localPeer.getVideoTrack() != null) {
            updateListener.onTrackUpdate(HMSTrackUpdate.TRACK_ADDED, localPeer.getVideoTrack(), localPeer);
        }
    }

    public HMSLocalPeer getLocalPeer() {
        return localPeer;
    }

    public HMSRoom getRoom() {
        return room;
    }

    public List<HMSPeer> getPeers() {
        return room == null ? new ArrayList<>() : new ArrayList<>(room.getPeerList());
    }

    public List<HMSRole> getRoles() {
        List<HMSRole> roles = new ArrayList<>();
        for (String name : ROLES) roles.add(new HMSRole(name));
        return roles;
    }

    private List<HMSSDK> others() {
        List<HMSSDK> others = new ArrayList<>();
        if (room == null) return others;
        List<HMSSDK> members = MEMBERS.get(room.getRoomId());
        if (members != null) for (HMSSDK m : members) if (m != this) others.add(m);
        return others;
    }

    private List<HMSSDK> everyone() {
        List<HMSSDK> all = others();
        if (room != null) all.add(0, this);
        return all;
    }

    public void leave() {
        leave(null);
    }

    public void leave(HMSActionResultListener resultListener) {
        if (room != null) {
            List<HMSSDK> others = others();
            room.getPeerList().remove(localPeer);
            MEMBERS.get(room.getRoomId()).remove(this);
            for (HMSSDK other : others) other.listener.onPeerUpdate(HMSPeerUpdate.PEER_LEFT, localPeer);
            room = null;
        }
        if (resultListener != null) resultListener.onSuccess();
    }

    public void endRoom(String reason, boolean lock, HMSActionResultListener resultListener) {
        if (room != null) {
            String roomId = room.getRoomId();
            for (HMSSDK other : others()) {
                other.room = null;
                other.listener.onRemovedFromRoom(new HMSRemovedFromRoom(reason, localPeer, true));
            }
            ROOMS.remove(roomId);
            STORES.remove(roomId);
            MEMBERS.remove(roomId);
            room = null;
        }
        resultListener.onSuccess();
    }

    private void setHlsState(HMSHLSStreamingState state) {
        room.setHlsStreamingState(state);
        for (HMSSDK member : everyone()) member.listener.onRoomUpdate(HMSRoomUpdate.HLS_STREAMING_STATE_UPDATED, room);
    }

    public void startHLSStreaming(HMSHLSConfig config, HMSActionResultListener resultListener) {
        if (room == null) {
            resultListener.onError(new HMSException(1003, "NotConnected", "Not in a room", "Not in a room", false));
            return;
        }
        ArrayList<HMSHLSVariant> variants = new ArrayList<>();
        if (config != null && config.getMeetingURLVariants() != null) {
            for (HMSHLSMeetingURLVariant v : config.getMeetingURLVariants()) {
                variants.add(new HMSHLSVariant(v.getMeetingUrl(), v.getMeetingUrl()));
            }
        }
        resultListener.onSuccess();
        setHlsState(new HMSHLSStreamingState(true, variants));
    }

    public void stopHLSStreaming(HMSHLSConfig config, HMSActionResultListener resultListener) {
        if (room != null) setHlsState(new HMSHLSStreamingState(false, null));
        resultListener.onSuccess();
    }

    public void changeRoleOfPeer(HMSPeer peer, HMSRole role, boolean force, HMSActionResultListener resultListener) {
        peer.setHmsRole(role);
        for (HMSSDK member : everyone()) member.listener.onPeerUpdate(HMSPeerUpdate.ROLE_CHANGED, peer);
        resultListener.onSuccess();
    }

    public void changeMetadata(String metadata, HMSActionResultListener resultListener) {
        localPeer.setMetadata(metadata);
        for (HMSSDK member : everyone()) member.listener.onPeerUpdate(HMSPeerUpdate.METADATA_CHANGED, localPeer);
        resultListener.onSuccess();
    }

    public void sendBroadcastMessage(String message, String type, HMSMessageResultListener resultListener) {
        HMSMessage hmsMessage = new HMSMessage(message, type, localPeer);
        // The others get the sender as a remote peer, as the SDK hands them.
        HMSMessage received = new HMSMessage(message, type, new HMSRemotePeer(localPeer.getPeerID(), localPeer.getName(),
                localPeer.getCustomerUserID(), localPeer.getHmsRole(), localPeer.getMetadata()));
        for (HMSSDK other : others()) other.listener.onMessageReceived(received);
        resultListener.onSuccess(hmsMessage);
    }

    public void addRtcStatsObserver(HMSStatsObserver observer) {
        statsObserver = observer;
    }

    public void removeRtcStatsObserver() {
        statsObserver = null;
    }
}
