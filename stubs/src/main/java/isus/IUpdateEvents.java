// Stand-in for the update-service agent's API
package isus;

public interface IUpdateEvents {

    boolean OnDownloadBegin();

    boolean OnDownloadComplete();

    boolean OnDownloadError(String errorString);

    boolean OnDownloadProgress(int nTotalBlocks, int nTransferredBlocks, int maxSize);

    boolean OnInstallEnd(int nLastActionIndex);

    boolean OnInstallStart();
}
