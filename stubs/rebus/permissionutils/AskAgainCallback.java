// Stand-in for the rebus permissionutils library: asked before a plainly denied request is
// repeated.
package rebus.permissionutils;

public interface AskAgainCallback {
    void showRequestPermission(UserResponse response);

    interface UserResponse {
        void result(boolean askAgain);
    }
}
