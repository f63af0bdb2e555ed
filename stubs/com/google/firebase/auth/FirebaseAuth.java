// Stands for Firebase Auth (a sign-in service): a plain stand-in keeping its accounts in this process. Calls finish
// at once; their tasks and the auth-state listeners report on the main thread.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Patterns;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAuth {

    private static final FirebaseAuth instance = new FirebaseAuth();

    /**
     * Accounts live only in this list for the life of the process, unlike Firebase, which keeps
     * them on its servers.
     */
    private final List<FirebaseUser> accounts = new ArrayList<>();
    private final List<AuthStateListener> listeners = new ArrayList<>();
    private final List<String> sentEmails = new ArrayList<>();
    /**
     * Kept only in memory, so a restarted process starts signed out, whereas Firebase Auth
     * restores the last signed-in user.
     */
    private volatile FirebaseUser currentUser;

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (email == null || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            // Failures here are plain Exceptions with a message, where Firebase gives
            // FirebaseAuthException subclasses, such as FirebaseAuthUserCollisionException for an
            // address already in use.
            return Tasks.forException(new Exception("The e-mail address is badly formatted."));
        }
        if (findByEmail(email) != null) {
            return Tasks.forException(new Exception("The e-mail address is already used by another account."));
        }
        if (password == null || password.length() < 6) {
            return Tasks.forException(new Exception("The password must have at least 6 characters."));
        }
        FirebaseUser user = new FirebaseUser(email, password);
        user.linked.put("password", email);
        accounts.add(user);
        return signIn(user);
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = findByEmail(email);
        if (user == null) {
            return Tasks.forException(new Exception("There is no account with this e-mail address."));
        }
        if (!user.password.equals(password)) {
            return Tasks.forException(new Exception("The password is wrong."));
        }
        return signIn(user);
    }

    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        if (findByEmail(email) == null) {
            return Tasks.forException(new Exception("There is no account with this e-mail address."));
        }
        // No mail leaves the process; the request is only recorded for getSentEmails, unlike
        // Firebase, which mails a reset link.
        sentEmails.add("password-reset:" + email);
        return Tasks.forResult(null);
    }

    /** The account the credential is linked to, or a new one linked to it. */
    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        FirebaseUser user = findByCredential(credential);
        if (user == null) {
            user = new FirebaseUser(null, null);
            user.linked.put(credential.provider, credential.accountId);
            accounts.add(user);
        }
        return signIn(user);
    }

    /** Told the current state now and at every sign-in and sign-out. */
    public synchronized void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        notifyLater(listener);
    }

    public synchronized void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    public synchronized void signOut() {
        if (currentUser != null) {
            currentUser = null;
            notifyAllLater();
        }
    }

    /** Stand-in only, for tests: the e-mails sent, as "password-reset:address" or "verification:address". */
    public synchronized List<String> getSentEmails() {
        return new ArrayList<>(sentEmails);
    }

    /** Stand-in only, for tests: the owner of this address follows the verification link. */
    public synchronized void confirmEmail(String email) {
        findByEmail(email).verified = true;
    }

    synchronized Task<AuthResult> link(FirebaseUser user, AuthCredential credential) {
        FirebaseUser owner = findByCredential(credential);
        if (owner != null && owner != user) {
            return Tasks.forException(new Exception("This credential is already linked to another account."));
        }
        if (user.linked.containsKey(credential.provider)) {
            return Tasks.forException(new Exception("The user is already linked to " + credential.provider + "."));
        }
        user.linked.put(credential.provider, credential.accountId);
        return Tasks.forResult(new AuthResult(user));
    }

    synchronized Task<AuthResult> unlink(FirebaseUser user, String provider) {
        if (user.linked.remove(provider) == null) {
            return Tasks.forException(new Exception("The user is not linked to " + provider + "."));
        }
        return Tasks.forResult(new AuthResult(user));
    }

    synchronized Task<Void> sendVerification(FirebaseUser user) {
        if (user.getEmail() == null) {
            return Tasks.forException(new Exception("The user has no e-mail address."));
        }
        // Only recorded, like the reset mail; nothing is delivered.
        sentEmails.add("verification:" + user.getEmail());
        return Tasks.forResult(null);
    }

    private Task<AuthResult> signIn(FirebaseUser user) {
        user.reload();
        currentUser = user;
        notifyAllLater();
        return Tasks.forResult(new AuthResult(user));
    }

    private FirebaseUser findByEmail(String email) {
        for (FirebaseUser user : accounts) {
            if (user.getEmail() != null && user.getEmail().equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    private FirebaseUser findByCredential(AuthCredential credential) {
        for (FirebaseUser user : accounts) {
            if (credential.accountId.equals(user.linked.get(credential.provider))) {
                return user;
            }
        }
        return null;
    }

    private void notifyAllLater() {
        for (AuthStateListener listener : listeners) {
            notifyLater(listener);
        }
    }

    private void notifyLater(final AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (this) {
                if (!listeners.contains(listener)) {
                    return;
                }
            }
            listener.onAuthStateChanged(this);
        });
    }
}
