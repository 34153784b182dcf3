/*
 * A Runnable that sends one "upload" stats report carrying fileCode and fileMd5. The report uses a
 * token read from the session when run executes. Kind 0 reports event code 20004, and every other
 * kind reports 20006.
 */
package upload;

import stats.StatsReporter;
import java.util.HashMap;

public final class ReportTask implements Runnable {

  public final int kind;
  public final UploadSession session;
  public final String fileCode;
  public final String fileMd5;
  public final StatsReporter reporter;

  public ReportTask(UploadSession session, String fileCode, String fileMd5, StatsReporter reporter, int kind) {
    this.kind = kind;
    this.session = session;
    this.fileCode = fileCode;
    this.fileMd5 = fileMd5;
    this.reporter = reporter;
  }

  @Override
  public void run() {
    switch (kind) {
      case 0:
        HashMap param = new HashMap();
        param.put("upfc", fileCode);
        param.put("uPfm", fileMd5);
        // The token is fetched at run time rather than at construction, so the report carries
        // whatever the token source holds then.
        String token = session.tokenSource.getToken();
        reporter.report(param, "upload", 20004, token);
        return;
      default:
        HashMap param2 = new HashMap();
        param2.put("upfc", fileCode);
        param2.put("uPfm", fileMd5);
        String token2 = session.tokenSource.getToken();
        reporter.report(param2, "upload", 20006, token2);
        return;
    }
  }
}
