package in.mellavo.admon.src.supplemental;

import org.json.JSONObject;

// Results of DownloadManagerUtil's download and load of a JSON file.
public interface DownloadManagerCallbacks {
    void onFileDownloadSuccess();

    void onFileDownloadFailure();

    void onFileLoadSuccess(JSONObject data);

    void onFileLoadFailure();
}
