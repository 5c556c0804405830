package au.com.soltedex.rainradar.data;

/**
 * Source of radar animations; results arrive through IListener callbacks.
 */
public interface IRadarDataRetriever {

    public interface IListener {

        public enum ProgressEvent {
            ImageList,
            Image
        }

        void cancelled();

        void complete(RadarAnimation radarAnimation);

        void imageError(Exception exc);

        void imageError(String str);

        void listError(Exception exc);

        void listError(String str);

        /**
         * The value is a percentage from 0 to 100 for the given stage.
         */
        void progress(ProgressEvent progressEvent, double d);
    }

    void cancel();

    void get(Range range, IListener iListener);
}
