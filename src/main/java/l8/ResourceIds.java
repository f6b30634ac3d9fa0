/*
 * Copies ids from the generated R class of com.teldarel.hik_flutter into constants grouped by
 * kind: layouts, strings and view ids. Code in package l8 can then use these names without
 * importing that R class. A resource used through this class needs a field here, and every field
 * must still exist in R or this class will not compile.
 */
package l8;

import com.teldarel.hik_flutter.R;

/**
 * 资源 id
 */
public final class ResourceIds {

    public static final class Layouts {
        public static final int activity_video_talk = R.layout.activity_video_talk;
        public static final int item_edit_view = R.layout.item_edit_view;
    }

    public static final class Strings {
        public static final int videotalk_page_name = R.string.videotalk_page_name;
    }

    public static final class Ids {
        public static final int videotalk_id_surface_v = R.id.videotalk_id_surface_v;
        public static final int videotalk_id_pb = R.id.videotalk_id_pb;
        public static final int answer_btn = R.id.answer_btn;
        public static final int reject_btn = R.id.reject_btn;
        public static final int hangup_btn = R.id.hangup_btn;
        public static final int open_gate_btn = R.id.open_gate_btn;
        public static final int device_status_tv = R.id.device_status_tv;
        public static final int input_id_et = R.id.input_id_et;
    }
}
