// Stands for Firebase Auth's FirebaseUser: an account of the FirebaseAuth stand-in.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FirebaseUser {

    private final String uid = UUID.randomUUID().toString().replace("-", "").substring(0, 28);
    private final String email;
    final String password;
    /** Linked providers, each with the account id it knows this user by. */
    final Map<String, String> linked = new LinkedHashMap<>();
    /** Whether the address is verified, and what this user object last loaded of it. */
    volatile boolean verified;
    private volatile boolean verifiedLoaded;

    FirebaseUser(String email, String password) {
        this.email = email;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        return FirebaseAuth.getInstance().link(this, credential);
    }

    public Task<AuthResult> unlink(String provider) {
        return FirebaseAuth.getInstance().unlink(this, provider);
    }

    /**
     * Lists only the linked providers; Firebase's list also holds an entry for the "firebase"
     * provider itself.
     */
    public List<UserInfo> getProviderData() {
        List<UserInfo> providers = new ArrayList<>();
        synchronized (FirebaseAuth.getInstance()) {
            for (final String provider : linked.keySet()) {
                providers.add(() -> provider);
            }
        }
        return providers;
    }

    /** Accounts of this stand-in carry no name. */
    public String getDisplayName() {
        return null;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Copies the local verified flag instead of fetching the profile from Firebase's servers.
     */
    public Task<Void> reload() {
        verifiedLoaded = verified;
        return Tasks.forResult(null);
    }

    public Task<Void> sendEmailVerification() {
        return FirebaseAuth.getInstance().sendVerification(this);
    }

    /** As of the last reload. */
    public boolean isEmailVerified() {
        return verifiedLoaded;
    }
}
