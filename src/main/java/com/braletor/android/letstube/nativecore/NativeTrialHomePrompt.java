/*
 * Decides whether to show a one-time trial prompt on the home screen and remembers that it was
 * shown per user and trial start through a Store. The record is kept under a versioned key made
 * from the user id and the trial start.
 */
package com.braletor.android.letstube.nativecore;

public final class NativeTrialHomePrompt {
    public interface Store {
        boolean hasPresented(String key);
        void markPresented(String key);
    }

    private final Store store;

    public NativeTrialHomePrompt(Store store) {
        this.store = store;
    }

    public boolean hasPresented(String userId, String trialStartedAt) {
        return store.hasPresented(key(userId, trialStartedAt));
    }

    public boolean shouldPresent(
        String userId,
        String trialStartedAt,
        String appearance,
        Boolean usedAutomaticLogin,
        boolean loginCoverVisible,
        boolean noticeReady,
        boolean notificationOptInHandled
    ) {
        // Every condition must hold. A null usedAutomaticLogin counts as not false, so the prompt
        // is not shown until the login kind is known.
        return trialStartedAt != null
            && !trialStartedAt.isEmpty()
            && "TRIAL".equals(appearance)
            && Boolean.FALSE.equals(usedAutomaticLogin)
            && loginCoverVisible
            && noticeReady
            && notificationOptInHandled
            && !hasPresented(userId, trialStartedAt);
    }

    public void markPresented(String userId, String trialStartedAt) {
        // Without a trial start nothing is recorded, which matches shouldPresent never showing the
        // prompt in that case.
        if (trialStartedAt != null && !trialStartedAt.isEmpty()) {
            store.markPresented(key(userId, trialStartedAt));
        }
    }

    private static String key(String userId, String trialStartedAt) {
        // User "u1" with trial start "T" gives "trial_home_prompt.v1.u1#T"; a null user id is
        // written as "null".
        return "trial_home_prompt.v1." + userId + "#" + trialStartedAt;
    }
}
