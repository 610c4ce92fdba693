package im.common.git;

import im.common.Ensure;
import im.common.ProgramError;
import im.common.Result;
import im.common.StringEx;
import im.common.collections.IterableEx;
import im.common.io.Filename;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import javax.annotation.Nullable;

import org.eclipse.jgit.api.PullResult;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.errors.CheckoutConflictException;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.StoredConfig;

public class Git {
  public static class Testing {
    /** Make a repository on branch master, committing the files given as name, text, name, text... */
    public static Git create(Filename directory, String... namesAndTexts) {
      try {
        org.eclipse.jgit.api.Git.init().setInitialBranch("master").setDirectory(directory.ensureDirectory().asFile()).call().close();
      } catch (GitAPIException e) {
        throw ProgramError.insteadOf(e);
      }
      Git git = open(directory);
      commit(git, namesAndTexts);
      return git;
    }

    /** Write the files given as name, text, name, text... and commit them */
    public static void commit(Git git, String... namesAndTexts) {
      try {
        for (int index = 0; index < namesAndTexts.length; index += 2) {
          Files.writeString(git._root.slash(namesAndTexts[index]).asFile().toPath(), namesAndTexts[index + 1]);
        }
        git._jgit.add().addFilepattern(".").call();
        git._jgit.commit().setMessage("test commit").setSign(false).call();
      } catch (Exception e) {
        throw ProgramError.insteadOf(e);
      }
    }
  }

  private final org.eclipse.jgit.api.Git _jgit;
  private final Filename _root;

  /** Initialize a new git repository in a directory */
  public static Git init(Filename directory) {
    try {
      org.eclipse.jgit.api.Git.init().setDirectory(directory.ensureDirectory().asFile()).call();
    } catch (GitAPIException e) {
      throw ProgramError.insteadOf(e);
    }
    return open(directory);
  }

  /** Clone a remote repository into a new directory */
  public static Git cloneFrom(Filename directory, String url) {
    try {
      org.eclipse.jgit.api.Git.cloneRepository().setURI(url).setDirectory(directory.asFile()).call().close();
    } catch (GitAPIException e) {
      throw ProgramError.insteadOf(e);
    }
    return open(directory);
  }

  /** Get the head commit id of a remote repository's branch without a clone; null when there is no such branch */
  @Nullable
  public static String remoteHead(String url, String branchName) {
    try {
      Ref head = org.eclipse.jgit.api.Git.lsRemoteRepository().setRemote(url).setHeads(true).callAsMap().get(Constants.R_HEADS + branchName);
      return head == null ? null : head.getObjectId().name();
    } catch (GitAPIException e) {
      throw ProgramError.insteadOf(e);
    }
  }

  /** Open an existing git repository */
  public static Git open(Filename directory) {
    directory.ensureDirectory();
    try {
      return new Git(directory, Ensure.notNull(org.eclipse.jgit.api.Git.open(directory.asFile())));
    } catch (IOException e) {
      throw ProgramError.insteadOf(e);
    }
  }

  private Git(Filename root, org.eclipse.jgit.api.Git jgit) {
    _root = root;
    _jgit = jgit;
  }

  /** Throw a programming error if a config isn't set properly */
  public void assertConfig(String key, String expectedValue) {
    String actualValue = getConfig(key);
    // The expected value must not be null, because equals is called on it.
    if (!expectedValue.equals(actualValue)) {
      throw ProgramError.withMessage("Git configuration not correct. Expected " + expectedValue + " got " + actualValue);
    }
  }

  /** Reset all changes */
  public Result cleanAndReset() {
    try {
      // Clean runs first because a hard reset leaves untracked files and directories in place. The
      // reset then restores tracked files to HEAD.
      _jgit.clean().setCleanDirectories(true).call();
      _jgit.reset().setMode(ResetCommand.ResetType.HARD).setRef(Constants.HEAD).call();

      return Result.success();
    } catch (CheckoutConflictException e) {
      return Result.failure("Unresolved conflicts in branch: " + IterableEx.toString(e.getConflictingPaths()));
    }
    catch (GitAPIException e) {
      throw ProgramError.insteadOf(e);
    }
  }

  /** Get the name of the current branch */
  public String currentBranch() {
    try {
      String fullBranch = _jgit.getRepository().getFullBranch();
      if (fullBranch == null) {
        throw ProgramError.withMessage("HEAD reference not set");
      }
      // A detached HEAD has no refs/heads/ prefix, so it ends up here.
      if (!fullBranch.startsWith(Constants.R_HEADS)) {
        throw ProgramError.withMessage("HEAD reference not in form " + Constants.R_HEADS + "?");
      }
      // Strip the prefix, e.g. "refs/heads/main" gives "main".
      return Ensure.notNull(fullBranch.substring(Constants.R_HEADS.length()));

    }
    catch (Exception ex) {
      throw ProgramError.insteadOf(ex);
    }
  }

  /** Dump the entire git config */
  public void dumpConfig(PrintStream out) {
    StoredConfig config = _jgit.getRepository().getConfig();

    for (String section: config.getSections()) {
      for (String subsection: config.getSubsections(section)) {
        for (String name: config.getNames(section, subsection)) {
          String value = config.getString(section, subsection, name);
          out.println(section + ", " + subsection + ", " + name + " = " + value);
        }
      }
    }
  }

  /** Get a config value by a dotted key of exactly three parts */
  public String getConfig(String key) {
    StoredConfig config = _jgit.getRepository().getConfig();

    String[] keyParts = keyParts(key);
    return Ensure.notNull(config.getString(keyParts[0], keyParts[1], keyParts[2]));
  }

  /** Get the id of the commit HEAD points at, or null when there is none yet */
  @Nullable
  public String head() {
    try {
      ObjectId head = _jgit.getRepository().resolve(Constants.HEAD);
      return head == null ? null : head.name();
    }
    catch (IOException e) {
      throw ProgramError.insteadOf(e);
    }
  }

  /** Split a dotted config key, which must have exactly three parts */
  private static String[] keyParts(String key) {
    String[] keyParts = StringEx.split(key, ".");
    // Only section.subsection.name works, e.g. "remote.origin.url" splits into "remote", "origin"
    // and "url". Two-part keys such as "user.name" are rejected.
    if (keyParts.length != 3) {
      throw ProgramError.withMessage("TODO: need to work out how to get keys with other than 3 parts");
    }
    return keyParts;
  }

  /** Pull from the currently checked out branch */
  public Result pull() {
    try {
      PullResult result = _jgit.pull().call();
      if (result.isSuccessful()) {
        return Result.success();
      }
      else {
        StringBuilder message = new StringBuilder("Fetch: ");
        message.append(result.getFetchResult().getMessages());

        // The failure message joins the fetch messages and the merge status on separate lines.
        message.append("\nMerge: ").append(result.getMergeResult().getMergeStatus());

        return Result.failure(Ensure.notNull(message.toString()));
      }
    }
    catch (GitAPIException e) {
      throw ProgramError.insteadOf(e);
    }
  }

  /** Force a checkout of the specified branch */
  public void resetAndCheckout(String branchName) {
    Result reset = cleanAndReset();
    if (reset.failed()) {
      throw ProgramError.withMessage(reset.errorMessage());
    }

    try {
      // Force discards local changes, and the branch must already exist since none is created.
      _jgit.checkout().setName(branchName).setCreateBranch(false).setForced(true).call();
    }
    catch (GitAPIException e) {
      throw ProgramError.insteadOf(e);
    }
  }

  /** Reset any local changes, checkout the specified branch name and pull */
  public Result resetAndPull(String branchName) {
    resetAndCheckout(branchName);

    String currentBranch = currentBranch();
    // Check that HEAD really moved to the requested branch, so the pull never runs on another
    // branch.
    if (!branchName.equals(currentBranch)) {
      throw ProgramError.withMessage("Failed ");
    }

    return pull();
  }

  /** Set a config value by a dotted key of exactly three parts, and save it */
  public void setConfig(String key, String value) {
    StoredConfig config = _jgit.getRepository().getConfig();

    String[] keyParts = keyParts(key);
    config.setString(keyParts[0], keyParts[1], keyParts[2], value);
    try {
      config.save();
    }
    catch (IOException e) {
      throw ProgramError.insteadOf(e);
    }
  }

  /** Get the root directory of this repository */
  public Filename root() {
    return _root;
  }

  /** What's the status of this branch */
  public String status() {
    try {
      Status status = _jgit.status().call();

      // Only clean or not clean is reported; the individual paths are dropped.
      return status.isClean() ? "clean" : "not clean";
    }
    catch (Exception e) {
      throw ProgramError.insteadOf(e);
    }
  }

  /** Add everything to the index, commit with message and push */
  public void submitEverything(String message, String pushTo) {
    try {
      _jgit.add().addFilepattern(".").call();
      _jgit.commit().setMessage(message).call();

      _jgit.push().setRemote(pushTo).call();

    }
    catch (Exception theException) {
      throw ProgramError.insteadOf(theException);
    }
  }
}
