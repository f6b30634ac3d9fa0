package g9;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;

import java.util.function.Consumer;

/**
 * Stand-in for the bundled runtime-permission helper: {@code new b(activity).e(permissions).i(result -> ...)}
 * asks Android for real through a headless Fragment and answers each permission with an {@link a}.
 */
public class b {
    private final Activity activity;
    private String[] permissions;

    public b(Activity activity) {
        this.activity = activity;
    }

    public b e(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public void i(Consumer<a> consumer) {
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                consumer.accept(new a(true, false));
            } else {
                Request request = new Request();
                request.consumer = consumer;
                activity.getFragmentManager().beginTransaction().add(request, null).commitNow();
                request.requestPermissions(new String[]{permission}, 1);
            }
        }
    }

    public static class Request extends Fragment {
        Consumer<a> consumer;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            consumer.accept(new a(granted, !granted && shouldShowRequestPermissionRationale(permissions[0])));
            getFragmentManager().beginTransaction().remove(this).commit();
        }
    }
}
