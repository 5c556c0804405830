/*
 * Contract for fetching a range's radar animation: get starts it and reports progress, errors and
 * the result through IListener, while cancel stops it.
 */
package au.com.soltedex.rainradar.data;

public interface IRadarDataRetriever {

    public interface IListener {

        public enum ProgressEvent {
            ImageList,
            Image
        }

        void cancelled();

        void complete(RadarAnimation radarAnimation);

        void imageError(Exception e);

        void imageError(String message);

        void listError(Exception e);

        void listError(String message);

        void progress(ProgressEvent event, double percentage);
    }

    void cancel();

    void get(Range range, IListener listener);
}
