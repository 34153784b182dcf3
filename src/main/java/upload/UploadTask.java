/*
 * A Runnable whose kind selects one of three jobs. Kinds 0 and 1 send an "upload" stats report for
 * a file, with codes 20004 and 20006 and a token read at run time. Any other kind resolves
 * fileCode to a path through the client's fileStore and saves it with fileMd5 via CacheStore. The
 * Object-typed source and target fields are shared by both constructors, and run casts them back
 * according to kind.
 */
package upload;

import auth.TokenHolder;
import client.AppClient;
import token.TokenSource;
import stats.StatsReporter;
import app.session.UserCache;
import android.content.Context;
import util.CacheStore;
import java.util.HashMap;

public final class UploadTask implements Runnable {

  public final int kind;
  public final Object source;
  public final String fileCode;
  public final String fileMd5;
  /**
   * This holds a StatsReporter from the first constructor or a Context from the second.
   */
  public final Object target;

  public UploadTask(TokenHolder tokenHolder, String fileCode, String fileMd5, StatsReporter reporter, int kind) {
    this.kind = kind;
    this.source = tokenHolder;
    this.fileCode = fileCode;
    this.fileMd5 = fileMd5;
    this.target = reporter;
  }

  public UploadTask(AppClient client, Context context, String fileCode, String fileMd5) {
    // The second constructor always sets kind 2, which sends run into the CacheStore branch.
    this.kind = 2;
    this.target = context;
    this.source = client;
    this.fileCode = fileCode;
    this.fileMd5 = fileMd5;
  }

  @Override
  public void run() {
    switch (kind) {
      case 0: {
        HashMap param = new HashMap();
        param.put("upfc", fileCode);
        param.put("uPfm", fileMd5);
        TokenHolder holder = (TokenHolder) (this.source);
        TokenSource tokenSource = (TokenSource) (holder.tokenSource);
        String lastToken = tokenSource.getToken();
        StatsReporter reporter = (StatsReporter)(target);
        reporter.report(param, "upload", 20004, lastToken);
        return;
      }
      case 1: {
        HashMap param = new HashMap();
        param.put("upfc", fileCode);
        param.put("uPfm", fileMd5);
        TokenHolder holder = (TokenHolder) (this.source);
        TokenSource tokenSource = (TokenSource)(holder.tokenSource);
        String lastToken = tokenSource.getToken();
        StatsReporter reporter = (StatsReporter)(target);
        reporter.report(param, "upload", 20006, lastToken);
        return;
      }
      default: {
        // Any Throwable from resolving or saving is passed to UserCache.dumpStackTrace instead of
        // propagating out of run.
        try {
          AppClient client = (AppClient)(source);
          CacheStore.save((Context) (target), client.fileStore.resolvePath(fileCode), fileMd5);
          return;
        } catch (Throwable throwable) {
          UserCache.dumpStackTrace(throwable);
          return;
        }
      }
    }
  }
}
