// Stand-in for the 100ms Android SDK's entry point live.hms.video.sdk.HMSSDK (live.hms:android-sdk, not served here).
// There is no 100ms service: rooms live in this process. join() reads the room id and the role from the token the
// backend issued ("<roomId>:<role>"), answers onJoin with a local peer in that room and hands the room's session store;
// the other members of the room hear of joins, leaves, role and metadata changes, broadcast messages and the HLS
// state, each as that member sees it (another member's peer is a remote peer). A role change that is not forced asks
// the peer first, which accepts it with acceptChangeRole. endRoom removes the room with its members and store.
// startHLSStreaming publishes the meeting URL variants as the stream URLs. No media is captured or sent.
package live.hms.video.sdk;

import android.content.Context;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import live.hms.video.connection.stats.HMSStatsObserver;
import live.hms.video.error.HMSException;
import live.hms.video.media.settings.HMSTrackSettings;
import live.hms.video.media.settings.HMSVideoTrackSettings;
import live.hms.video.media.tracks.HMSLocalAudioTrack;
import live.hms.video.media.tracks.HMSLocalVideoTrack;
import live.hms.video.media.tracks.HMSRemoteAudioTrack;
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
import live.hms.video.sdk.models.HMSRoleChangeRequest;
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
    /** Role changes asked of a peer and not yet accepted, with the member asked. */
    private static final Map<HMSRoleChangeRequest, HMSSDK> ASKED = new HashMap<>();

    /**
     * Runs a callback meant for a member. A test that holds several members in one process (each standing for one
     * device) replaces it to make that member its app's current one while the callback runs.
     */
    public static BiConsumer<HMSSDK, Runnable> deliver = (member, callback) -> callback.run();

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
        // A rejoin on the same instance leaves the room first, so no earlier peer of it stays behind.
        leave();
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
        HMSRoom joined = room;
        tell(this, l -> l.onJoin(joined));
        for (HMSSDK other : others) tell(other, l -> l.onPeerUpdate(HMSPeerUpdate.PEER_JOINED, viewFor(other)));
        HmsSessionStore store = STORES.get(roomId);
        tell(this, l -> l.onSessionStoreAvailable(store));
        if (localPeer.getVideoTrack() != null) {
            tell(this, l -> l.onTrackUpdate(HMSTrackUpdate.TRACK_ADDED, localPeer.getVideoTrack(), localPeer));
        }
    }

    private static void tell(HMSSDK member, Consumer<HMSUpdateListener> callback) {
        deliver.accept(member, () -> callback.accept(member.listener));
    }

    /** This member's peer as [viewer] sees it: its own local peer, or a remote peer for any other member. */
    private HMSPeer viewFor(HMSSDK viewer) {
        if (viewer == this) return localPeer;
        HMSLocalAudioTrack audio = localPeer.getAudioTrack();
        return new HMSRemotePeer(localPeer.getPeerID(), localPeer.getName(), localPeer.getCustomerUserID(), localPeer.getHmsRole(),
                localPeer.getMetadata(), audio == null ? null : new HMSRemoteAudioTrack(audio.getTrackId(), audio.isMute()));
    }

    public HMSLocalPeer getLocalPeer() {
        return localPeer;
    }

    public HMSRoom getRoom() {
        return room;
    }

    public List<HMSPeer> getPeers() {
        List<HMSPeer> peers = new ArrayList<>();
        if (room != null) for (HMSSDK member : MEMBERS.get(room.getRoomId())) peers.add(member.viewFor(this));
        return peers;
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
            for (HMSSDK other : others) tell(other, l -> l.onPeerUpdate(HMSPeerUpdate.PEER_LEFT, viewFor(other)));
            room = null;
        }
        if (resultListener != null) resultListener.onSuccess();
    }

    public void endRoom(String reason, boolean lock, HMSActionResultListener resultListener) {
        if (room != null) {
            String roomId = room.getRoomId();
            for (HMSSDK other : others()) {
                other.room = null;
                tell(other, l -> l.onRemovedFromRoom(new HMSRemovedFromRoom(reason, viewFor(other), true)));
            }
            ROOMS.remove(roomId);
            STORES.remove(roomId);
            MEMBERS.remove(roomId);
            room = null;
            ASKED.values().removeIf(member -> member.room == null);
        }
        resultListener.onSuccess();
    }

    private void setHlsState(HMSHLSStreamingState state) {
        room.setHlsStreamingState(state);
        HMSRoom updated = room;
        for (HMSSDK member : everyone()) tell(member, l -> l.onRoomUpdate(HMSRoomUpdate.HLS_STREAMING_STATE_UPDATED, updated));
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

    /** Changes the role of the member whose peer this is; unless [force], it is asked first (onRoleChangeRequest). */
    public void changeRoleOfPeer(HMSPeer peer, HMSRole role, boolean force, HMSActionResultListener resultListener) {
        HMSSDK target = null;
        for (HMSSDK member : everyone()) if (member.localPeer.getPeerID().equals(peer.getPeerID())) target = member;
        if (target == null) {
            resultListener.onError(new HMSException(3008, "PeerNotFound", "No such peer in the room", "Peer not found", false));
            return;
        }
        if (force) {
            target.setRole(role);
        } else {
            HMSRoleChangeRequest request = new HMSRoleChangeRequest(viewFor(target), role);
            ASKED.put(request, target);
            HMSSDK asked = target;
            tell(asked, l -> l.onRoleChangeRequest(request));
        }
        resultListener.onSuccess();
    }

    /** The asked peer takes the role it was asked to take. */
    public void acceptChangeRole(HMSRoleChangeRequest request, HMSActionResultListener resultListener) {
        HMSSDK asked = ASKED.remove(request);
        if (asked == null || asked.room == null) {
            resultListener.onError(new HMSException(3008, "RequestNotFound", "No such role change request", "Request not found", false));
            return;
        }
        asked.setRole(request.getSuggestedRole());
        resultListener.onSuccess();
    }

    private void setRole(HMSRole role) {
        localPeer.setHmsRole(role);
        for (HMSSDK member : everyone()) tell(member, l -> l.onPeerUpdate(HMSPeerUpdate.ROLE_CHANGED, viewFor(member)));
    }

    public void changeMetadata(String metadata, HMSActionResultListener resultListener) {
        localPeer.setMetadata(metadata);
        for (HMSSDK member : everyone()) tell(member, l -> l.onPeerUpdate(HMSPeerUpdate.METADATA_CHANGED, viewFor(member)));
        resultListener.onSuccess();
    }

    public void sendBroadcastMessage(String message, String type, HMSMessageResultListener resultListener) {
        for (HMSSDK other : others()) tell(other, l -> l.onMessageReceived(new HMSMessage(message, type, viewFor(other))));
        resultListener.onSuccess(new HMSMessage(message, type, localPeer));
    }

    public void addRtcStatsObserver(HMSStatsObserver observer) {
        statsObserver = observer;
    }

    public void removeRtcStatsObserver() {
        statsObserver = null;
    }
}
