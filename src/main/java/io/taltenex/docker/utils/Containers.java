package io.taltenex.docker.utils;

import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.api.command.CreateNetworkResponse;
import com.github.dockerjava.api.command.ExecCreateCmdResponse;
import com.github.dockerjava.api.command.InspectExecResponse;
import com.github.dockerjava.api.exception.DockerClientException;
import com.github.dockerjava.api.exception.NotModifiedException;
import com.github.dockerjava.api.model.ContainerNetwork;
import com.github.dockerjava.api.model.Frame;
import com.github.dockerjava.api.model.Network;
import com.github.dockerjava.core.DockerClientBuilder;
import com.github.dockerjava.core.async.ResultCallbackTemplate;
import com.github.dockerjava.core.command.ExecStartResultCallback;
import com.github.dockerjava.core.command.LogContainerResultCallback;
import com.github.dockerjava.core.command.PullImageResultCallback;
import com.github.dockerjava.core.command.WaitContainerResultCallback;
import com.github.dockerjava.netty.NettyDockerCmdExecFactory;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.io.ByteStreams;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers over one shared Docker client. The client is built when the class loads; after
 * closeClient() every call fails until initClient() runs again.
 */
public final class Containers {

  public static final DateTimeFormatter UTC_ISO_DATE_TIME_FORMATTER =
      ISODateTimeFormat.dateTime().withZoneUTC();

  /**
   * Used only to print the lookup interval in grep timeout messages, in UTC, as month and day, a
   * dash, then hours, minutes, seconds and millis.
   */
  public static final DateTimeFormatter UTC_LOG_CFG_DATE_TIME_FORMATTER =
      DateTimeFormat.forPattern("MMdd-HHmm:ss,SSS").withZoneUTC();

  private static final Logger LOGGER = LoggerFactory.getLogger(Containers.class);
  private static final long SHORT_TIMEOUT = 5L;
  private static final long LONG_TIMEOUT = 30L;
  private static final int IMAGE_ID_LENGTH = 12;

  private static DockerClient dockerClient;

  static {
    initClient();
  }

  private Containers() {}

  /**
   * Initialize docker client.
   */
  public static void initClient() {
    // Replaces the shared client without closing the previous one, so call closeClient() first if
    // one is open.
    dockerClient = DockerClientBuilder
        .getInstance()
        .withDockerCmdExecFactory(new NettyDockerCmdExecFactory())
        .build();
  }

  /**
   * Close docker client.
   *
   * @throws IOException in case error
   */
  public static void closeClient() throws IOException {
    dockerClient.close();
  }

  /**
   * Close docker client, suppress any exception while closing.
   */
  public static void closeClientQuietly() {
    try {
      closeClient();
    } catch (Exception e) {
      LOGGER.error("Got exception at closing docker client, cause: {}", e);
    }
  }

  /**
   * Creates network.
   *
   * @param subnet network to create
   * @return networkId
   */
  public static String createNetwork(String subnet) {
    CreateNetworkResponse createNetworkResponse = dockerClient.createNetworkCmd()
        .withName(subnet)
        .withCheckDuplicate(true)
        .withIpam(new Network.Ipam().withConfig(new Network.Ipam.Config().withSubnet(subnet)))
        .exec();
    return createNetworkResponse.getId();
  }

  /**
   * Inspect network and transform it to string.
   *
   * @param networkId network id
   * @return network's inspect as a string
   */
  public static String getNetworkAsString(String networkId) {
    Network network = dockerClient.inspectNetworkCmd().withNetworkId(networkId).exec();
    return network.toString();
  }

  /**
   * Removes network.
   *
   * @param network network to remove
   */
  public static void removeNetwork(String network) {
    // A null id is a no-op, so teardown can run even when network creation never happened.
    if (network != null) {
      dockerClient.removeNetworkCmd(network).exec();
    }
  }

  /**
   * Remove network, suppress any exception while removing it.
   */
  public static void removeNetworkQuietly(String network) {
    try {
      removeNetwork(network);
    } catch (Exception e) {
      LOGGER.error("Got exception at removing network: {}, cause: {}", network, e);
    }
  }

  public static String execCommand(Container container, String... cmd) {
    return execCommand(container, SHORT_TIMEOUT, TimeUnit.SECONDS, cmd);
  }

  /**
   * Executes cmd at container.
   *
   * @param container container
   * @param timeout timeout
   * @param cmd command
   * @return stdout
   */
  public static String execCommand(Container container, long timeout, TimeUnit timeUnit,
      String... cmd) {
    // An empty command is rejected before anything is created on the daemon.
    Preconditions.checkArgument(cmd.length > 0, "at least 1 cmd token is required");
    try {
      String execId = dockerClient
          .execCreateCmd(container.getContainerName())
          .withCmd(cmd)
          .withAttachStdout(true)
          .withAttachStderr(true)
          .exec().getId();
      ExecResultOutputMatchCallback callback = new ExecResultOutputMatchCallback();
      // Output frames are collected by the callback. A false result means the exec did not finish
      // within the timeout.
      boolean completion = dockerClient.execStartCmd(execId).exec(callback)
          .awaitCompletion(timeout, timeUnit);
      InspectExecResponse inspectExec = dockerClient.inspectExecCmd(execId).exec();
      LOGGER.debug("Issued cmd: {}, execStatus: {}", Arrays.toString(cmd), inspectExec);
      // A finished command with a non-zero exit code is reported first. A command still running
      // skips this check and falls through to the timeout check.
      if ((inspectExec.isRunning() != null && !inspectExec.isRunning())
          && inspectExec.getExitCode() != 0) {
        throw new DockerClientException(
            "Cmd: " + Arrays.toString(cmd) + " returned exit code " + inspectExec.getExitCode());
      }
      if (!completion) {
        throw new DockerClientException(
            "Timeout, cmd: " + Arrays.toString(cmd) + " didn't complete in " + timeout + "sec");
      }
      // Any stderr output fails the call, even when the exit code is 0.
      if (!callback.serrResult.isEmpty()) {
        throw new DockerClientException(
            "Cmd: " + Arrays.toString(cmd) + " produced stderr: " + callback.serrAsString());
      }
      LOGGER.debug("Issued cmd: {}, stdout: {}", Arrays.toString(cmd),
          callback.soutAsString());
      return callback.soutAsString();
    } catch (Exception e) {
      // DockerClientException is unchecked and is rethrown as is. Checked exceptions such as
      // interruption are wrapped in a RuntimeException.
      throw Throwables.propagate(e);
    }
  }

  /**
   * Runs given container: starts container on its network.
   *
   * @param container container to start
   * @param env environment variables
   */
  public static void runContainer(Container container, String... env) {
    String imageName = container.getImageName();
    String registryHost = container.getRegistryHost();
    String imageId;
    // With a registry host the image is pulled with the container's tag. Without one, the local
    // "latest" image must already exist and the tag is not used.
    if (!Strings.isNullOrEmpty(registryHost)) {
      imageId = pullImage(registryHost, imageName, container.getTag());
    } else {
      imageId = getImage(imageName);
    }
    // Creation and start both go by container name, so the name must be unused on the daemon. The
    // fixed IPv4 address must belong to the container's network.
    dockerClient.createContainerCmd(
        imageId) // here we need to have shortId (12 chars length)
        .withNetworkMode(container.getNetwork())
        .withIpv4Address(container.getIpAddr())
        .withName(container.getContainerName())
        .withEnv(env)
        .withPrivileged(true)
        .exec();
    dockerClient.startContainerCmd(container.getContainerName()).exec();
  }

  /**
   * Removes container.
   */
  public static void removeContainer(Container container) {
    int stopTimeoutSec = 5;
    removeContainer(container, stopTimeoutSec, stopTimeoutSec, TimeUnit.SECONDS);
  }

  /**
   * Remove container.
   *
   * @param stopTimeoutSec timeout to stop container before silent kill
   * @param waitTimeout timeout to wait for container exit code
   */
  public static void removeContainer(Container container, int stopTimeoutSec,
      long waitTimeout, TimeUnit timeUnit) {
    // A null container is a no-op.
    if (container != null) {
      try {
        // Stopping an already stopped container throws NotModifiedException, which is ignored so
        // removal continues.
        dockerClient.stopContainerCmd(container.getContainerName())
            .withTimeout(stopTimeoutSec).exec();
      } catch (NotModifiedException ignore) {
        // empty
      }
      try {
        WaitContainerResultCallback resultCallback = new WaitContainerResultCallback();
        // A failed or timed-out wait is only logged. Log copying and removal still run.
        dockerClient.waitContainerCmd(container.getContainerName())
            .exec(resultCallback).awaitStatusCode(waitTimeout, timeUnit);
      } catch (Exception e) {
        LOGGER.error("Failed when wait container for exit, cause: {}", e);
      }
      String containerLogPath = container.getContainerLogPath();
      String containerLogHostPath = container.getContainerLogHostPath();
      // Logs are copied before removal, because removal also deletes the container's volumes. Both
      // paths must be non-empty to copy.
      if (!Strings.isNullOrEmpty(containerLogPath) && !Strings.isNullOrEmpty(containerLogHostPath)) {
        try (InputStream inputStream = dockerClient
            .copyArchiveFromContainerCmd(container.getContainerName(), containerLogPath)
            .withHostPath(containerLogHostPath).exec()) {
          copyContainerLog(inputStream, containerLogHostPath);
        } catch (Exception e) {
          LOGGER.error("Can't copy container logs. Container: {}, container path: {}, host path: {}, cause: {}",
              container.getContainerName(), containerLogPath, containerLogHostPath, e);
        }
      }
      // Force removes the container even if the stop did not take effect.
      dockerClient.removeContainerCmd(container.getContainerName())
          .withForce(true).withRemoveVolumes(true).exec();
    }
  }

  public static void restartContainer(Container container) {
    restartContainer(container, 5);
  }

  /**
   * Restarts container.
   */
  public static void restartContainer(Container container, int timeoutSec) {
    dockerClient.restartContainerCmd(container.getContainerName()).withtTimeout(timeoutSec).exec();
  }

  /**
   * Search for tokens at container so that single record contains all of them. See method {@link
   * #grepLog(String, long, long, TimeUnit, String...)}.
   *
   * @param container container instance.
   * @param sinceMillis begin of time interval for searching in container's stdput/sderr as
   *     unix-timestamp in millis
   * @param tokens all tokens have to be in a single record
   * @return time (extracted from first appearance record) in millis, see
   *     {@code System.currentTimeMillis()}
   */
  public static long grepLog(Container container, long sinceMillis, String... tokens) {
    return grepLog(container.getContainerName(), sinceMillis, LONG_TIMEOUT, TimeUnit.SECONDS,
        tokens);
  }

  /**
   * Search for tokens at container so that single record contains all of them. See method {@link
   * #grepLog(String, long, long, TimeUnit, String...)}.
   *
   * @param containerId containerId or simple containerName.
   * @param sinceMillis begin of time interval for searching in container's stdput/sderr as
   *     unix-timestamp in millis
   * @param tokens all tokens have to be in a single record
   * @return time (extracted from first appearance record) in millis, see {@code
   *     System.currentTimeMillis()}
   */
  public static long grepLog(String containerId, long sinceMillis, String... tokens) {
    return grepLog(containerId, sinceMillis, LONG_TIMEOUT, TimeUnit.SECONDS, tokens);
  }

  /**
   * Search for tokens at container so that single record contains all of them. See method {@link
   * #grepLog(String, long, long, TimeUnit, String...)}.
   *
   * @param container container instance.
   * @param sinceMillis begin of time interval for searching in container's stdput/sderr as
   *     unix-timestamp in millis
   * @param timeout timeout
   * @param tokens all tokens have to be in a single record
   * @return time (extracted from first appearance record) in millis, see
   *     {@code System.currentTimeMillis()}
   */
  public static long grepLog(Container container, long sinceMillis, long timeout, TimeUnit timeUnit,
      String... tokens) {
    return grepLog(container.getContainerName(), sinceMillis, timeout, timeUnit, tokens);
  }

  /**
   * Search for tokens at container so that single record contains all of them.
   * Attention: each container has its own clock and log timestamps correspondingly.
   *
   * @param containerId containerId or simple containerName.
   * @param sinceMillis begin of time interval for searching in container's stdput/sderr as
   *     unix-timestamp in millis
   * @param timeout timeout
   * @param tokens all tokens have to be in a single record
   * @return time (extracted from first appearance record) in millis, see
   *     {@code System.currentTimeMillis()}
   */
  public static long grepLog(String containerId, long sinceMillis, long timeout, TimeUnit timeUnit,
      String... tokens) {
    String matchedRecord = grepLog0(containerId, sinceMillis, timeout, timeUnit, tokens);
    LOGGER.debug("Matched: {}, at container: {}", matchedRecord, containerId);
    return getLogRecordMillis(matchedRecord);
  }

  /**
   * Search for tokens at container so that single record contains all of them. See method {@link
   * #grepTokenStr(String, long, long, TimeUnit, String...)}.
   *
   * @param containerId containerId or simple containerName.
   * @param tokens all tokens have to be in a single record
   * @return found record
   */
  public static String grepTokenStr(String containerId, String... tokens) {
    return grepTokenStr(containerId, 0L, LONG_TIMEOUT, TimeUnit.SECONDS, tokens);
  }

  /**
   * Search for tokens at container so that single record contains all of them.
   *
   * @param containerId containerId or simple containerName.
   * @param since begin of time interval for searching in container's stdput/sderr as unix-timestamp
   *     in millis
   * @param timeout timeout
   * @param tokens all tokens have to be in a single record
   * @return found record
   */
  public static String grepTokenStr(String containerId, long since, long timeout, TimeUnit timeUnit,
      String... tokens) {
    String matchedRecord = grepLog0(containerId, since, timeout, timeUnit, tokens);
    LOGGER.debug("Matched: {}, at container: {}", matchedRecord, containerId);
    return matchedRecord;
  }

  private static String grepLog0(String containerId, long sinceMillis, long timeout,
      TimeUnit timeUnit, String... tokens) {
    Preconditions.checkArgument(tokens.length > 0, "at least 1 search token is required");
    ContainerLogInputMatchCallback callback =
        new ContainerLogInputMatchCallback(tokens, sinceMillis);
    // Docker's since filter takes whole seconds, so up to 999 ms of earlier records come back.
    // E.g. sinceMillis 1500 gives since 1, and records from 1000 ms arrive. The callback drops
    // those before 1500 ms.
    int unixTime = (int) (sinceMillis / 1000);
    try {
      // Timestamps are required: the callback reads each record's time from its leading timestamp,
      // and without one no record can match. Following keeps the stream open until a match
      // completes the callback or the timeout expires.
      boolean completion = dockerClient.logContainerCmd(containerId).withStdOut(true).withStdErr(true).withTimestamps(true)
          .withSince(unixTime).withFollowStream(true).exec(callback)
          .awaitCompletion(timeout, timeUnit);
      if (!completion || callback.matchedRecord == null) {
        // If no frame arrived, lastSeenRec is null and this yields -1, so the interval end prints
        // as one millisecond before the epoch.
        long lastSeenRecordMillis = getLogRecordMillis(callback.lastSeenRec);
        throw new DockerClientException("Timeout, token(s): " + Arrays.toString(tokens)
            + " not found at container: " + containerId
            + ", lookup interval: ["
            + UTC_LOG_CFG_DATE_TIME_FORMATTER.print(sinceMillis)
            + " - "
            + UTC_LOG_CFG_DATE_TIME_FORMATTER.print(lastSeenRecordMillis)
            + "]");
      }
      return callback.matchedRecord;
    } catch (Exception e) {
      throw Throwables.propagate(e);
    }
  }

  /**
   * Disconnects container from network.
   *
   * @param container container to disconnect from its network.
   */
  public static void disconnectFromNetwork(Container container) {
    dockerClient.disconnectFromNetworkCmd()
        .withContainerId(container.getContainerName())
        .withNetworkId(container.getNetwork())
        .exec();
  }

  /**
   * Connects container to network.
   *
   * @param container container to connect.
   */
  public static void connectToNetwork(Container container) {
    ContainerNetwork.Ipam ipam = new ContainerNetwork.Ipam()
        .withIpv4Address(container.getIpAddr());
    ContainerNetwork containerNetwork = new ContainerNetwork()
        .withNetworkID(container.getNetwork())
        .withIpv4Address(container.getIpAddr())
        .withIpamConfig(ipam);
    dockerClient.connectToNetworkCmd()
        .withContainerId(container.getContainerName())
        .withNetworkId(container.getNetwork())
        .withContainerNetwork(containerNetwork)
        .exec();
  }

  private static String pullImage(String registryHost, String imageName, String tag) {
    // Tag defaults to "latest". awaitSuccess blocks until the pull finishes and throws if it
    // fails.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(registryHost));
    Preconditions.checkArgument(!Strings.isNullOrEmpty(imageName));
    String resolvedTag = Strings.isNullOrEmpty(tag) ? "latest" : tag;
    String fullQualifiedImageName = String.format("%s/%s:%s", registryHost, imageName, resolvedTag);
    dockerClient.pullImageCmd(fullQualifiedImageName)
        .exec(new PullImageResultCallback()).awaitSuccess();
    String fullQualifiedImageId = dockerClient.inspectImageCmd(fullQualifiedImageName).exec().getId();
    // Ids look like "sha256:<hex>". Everything up to the colon is dropped, and an id without a
    // colon is kept whole. Then the first 12 characters are kept, e.g.
    // "sha256:0123456789abcdef..." gives "0123456789ab". An id shorter than 12 characters throws.
    fullQualifiedImageId = fullQualifiedImageId.substring(fullQualifiedImageId.indexOf(":") + 1);
    // Here we to take from fullQualifiedImageId only first 12 chars for shortId of image
    return fullQualifiedImageId.substring(0, IMAGE_ID_LENGTH);
  }

  private static String getImage(String imageName) {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(imageName));
    String fullQualifiedImageId =
        dockerClient.inspectImageCmd(String.format("%s:%s", imageName, "latest")).exec().getId();
    fullQualifiedImageId = fullQualifiedImageId.substring(fullQualifiedImageId.indexOf(":") + 1);
    // Here we to take from fullQualifiedImageId only first 12 chars for shortId of image
    return fullQualifiedImageId.substring(0, IMAGE_ID_LENGTH);
  }

  private static void copyContainerLog(final InputStream is, String containerLogHostPath) {
    // The container's tar stream is read fully into memory first and then unpacked under the host
    // path.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try (OutputStream os = new BufferedOutputStream(baos)) {
      ByteStreams.copy(is, os);
      os.flush();
    } catch (IOException e) {
      throw new DockerClientException("Can't copy stream, cause: " + e);
    }
    // Going through a URI makes the host path absolute, so the startsWith check below compares
    // absolute paths.
    Path path = Paths.get(Paths.get(containerLogHostPath).toUri());
    try (TarArchiveInputStream in = new TarArchiveInputStream(
        new ByteArrayInputStream(baos.toByteArray()))) {
      TarArchiveEntry entry = in.getNextTarEntry();
      while (entry != null) {
        Path target = path.resolve(entry.getName()).normalize();
        File file = target.toFile();

        // entries that would land outside the host path are skipped
        if (target.startsWith(path.normalize())) {
          if (entry.isDirectory()) {
            file.mkdirs();
          } else {
            try (OutputStream out = new FileOutputStream(file)) {
              // The tar stream ends reads at the end of the current entry, so only that entry's
              // bytes land in the file.
              ByteStreams.copy(in, out);
              out.flush();
            }
          }
        }

        entry = in.getNextTarEntry();
      }
    } catch (IOException e) {
      throw new DockerClientException("Can't copy stream, cause: " + e);
    }
  }

  /**
   * Takes the text up to and including the first 'Z' as an ISO UTC timestamp, e.g.
   * "yyyy-MM-ddTHH:mm:ss.SSSZ rest" gives the part before " rest". A null record, a missing 'Z' or
   * an unparsable time returns -1 and only logs a warning.
   */
  private static long getLogRecordMillis(String logRecord) {
    long parsedMillis = -1L;
    try {
      String isoDateAndTime = logRecord.substring(0, logRecord.indexOf('Z') + 1);
      parsedMillis = UTC_ISO_DATE_TIME_FORMATTER.parseMillis(isoDateAndTime);
    } catch (Throwable t) {
      LOGGER.warn("Failed to parse log record's timestamp. Record: {}, Cause: {}", logRecord, t);
    }
    return parsedMillis;
  }

  private static class ContainerLogInputMatchCallback extends
      ResultCallbackTemplate<LogContainerResultCallback, Frame> {

    private final Pattern pattern;
    private final long sinceMillis;

    private String matchedRecord;
    private String lastSeenRec;

    /**
     * Tokens are quoted so regex characters match literally. They must occur in the given order in
     * one frame, ignoring case and across line breaks. E.g. tokens "a" and "b" match "x A y B",
     * but not "b then a".
     */
    private ContainerLogInputMatchCallback(String[] tokens, long sinceMillis) {
      List<String> quotedTokens = Arrays.stream(tokens)
          .map(s -> Pattern.quote(s))
          .collect(Collectors.toList());
      int flags = Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE;
      pattern = Pattern.compile(".*" + Joiner.on(".*").join(quotedTokens) + ".*", flags);
      this.sinceMillis = sinceMillis;
    }

    @Override
    public void onNext(Frame item) {
      String msg = new String(item.getPayload());
      lastSeenRec = msg;
      long parsedMillis = getLogRecordMillis(msg);
      // Frames without a parsable time, or older than sinceMillis, never match. The first match is
      // kept, and completing here releases awaitCompletion in grepLog0.
      if (parsedMillis > 0 && parsedMillis >= sinceMillis && pattern.matcher(msg).matches()) {
        matchedRecord = msg;
        super.onComplete();
      }
    }
  }

  private static class ExecResultOutputMatchCallback extends ResultCallbackTemplate<ExecStartResultCallback, Frame> {

    private final Collection<String> soutResult = new ArrayList<>();
    private final Collection<String> serrResult = new ArrayList<>();

    @Override
    public void onNext(Frame frame) {
      if (frame != null) {
        switch (frame.getStreamType()) {
          case STDOUT:
          // Raw frames are counted as stdout.
          case RAW:
            soutResult.add(new String(frame.getPayload()));
            break;
          case STDERR:
            serrResult.add(new String(frame.getPayload()));
            break;
          default:
            // Frames of other stream types are logged and dropped from both outputs.
            LOGGER.error("Unknown stream type: " + frame.getStreamType());
        }
      }
    }

    /**
     * Payloads are joined with no separator, so the output is the frames in arrival order.
     */
    String soutAsString() {
      return Joiner.on("").join(soutResult);
    }

    String serrAsString() {
      return Joiner.on("").join(serrResult);
    }
  }
}
