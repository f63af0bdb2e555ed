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

    /** getUid */
    public String a() {
        return uid;
    }

    /** linkWithCredential */
    public Task<AuthResult> a(AuthCredential credential) {
        return FirebaseAuth.getInstance().link(this, credential);
    }

    /** unlink */
    public Task<AuthResult> a(String provider) {
        return FirebaseAuth.getInstance().unlink(this, provider);
    }

    /** getProviderData */
    public List<UserInfo> d() {
        List<UserInfo> providers = new ArrayList<>();
        synchronized (FirebaseAuth.getInstance()) {
            for (final String provider : linked.keySet()) {
                providers.add(() -> provider);
            }
        }
        return providers;
    }

    /** getDisplayName: accounts of this stand-in carry no name. */
    public String f() {
        return null;
    }

    /** getEmail */
    public String g() {
        return email;
    }

    /** reload */
    public Task<Void> h() {
        verifiedLoaded = verified;
        return Tasks.forResult(null);
    }

    /** sendEmailVerification */
    public Task<Void> i() {
        return FirebaseAuth.getInstance().sendVerification(this);
    }

    /** isEmailVerified, as of the last reload */
    public boolean o() {
        return verifiedLoaded;
    }
}
