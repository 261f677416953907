package io.taltenex.docker.utils;

import com.github.dockerjava.api.exception.DockerClientException;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Container {

  private static final Logger LOGGER = LoggerFactory.getLogger(Container.class);

  private String imageName;
  private String domain;
  private String containerName;
  private String network;
  private String ipAddr;
  private String containerLogHostPath;
  private String registryHost;
  private String tag;
  private String containerLogPath;
  /**
   * This default is overwritten by the constructor with the builder's value, which stays null
   * unless it is set or copied, so build() then skips the log path.
   */
  private String containerLogHostBaseDir = "container-log";

  private Container(Builder builder) {
    this.imageName = builder.imageName;
    this.domain = builder.domain;
    this.containerName = builder.containerName;
    this.network = builder.network;
    this.ipAddr = builder.ipAddr;
    this.containerLogHostPath = builder.containerLogHostPath;
    this.registryHost = builder.registryHost;
    this.tag = builder.tag;
    this.containerLogPath = builder.containerLogPath;
    this.containerLogHostBaseDir = builder.containerLogHostBaseDir;
  }

  /**
   * Builder.
   *
   * @return builder
   */
  public static Builder builder() {
    return new Builder();
  }

  public static Builder from(String image) {
    return new Builder(image);
  }

  public static Builder from(Container container) {
    return new Builder(container);
  }

  public String getImageName() {
    return imageName;
  }

  public String getDomain() {
    return domain;
  }

  public String getContainerName() {
    return containerName;
  }

  public String getNetwork() {
    return network;
  }

  public String getIpAddr() {
    return ipAddr;
  }

  public String getContainerLogPath() {
    return containerLogPath;
  }

  public String getContainerLogHostPath() {
    return containerLogHostPath;
  }

  public String getRegistryHost() {
    return registryHost;
  }

  public String getTag() {
    return tag;
  }

  public long getTime() {
    String isoDateAndTime =
        Containers.execCommand(this, "date", "-u", "+%Y-%m-%dT%H:%M:%S.%NZ");
    // The date command output may include quotes and a trailing newline. These are stripped before
    // parsing into epoch milliseconds, measured by the container's clock rather than the host's.
    return Containers.UTC_ISO_DATE_TIME_FORMATTER.parseMillis(isoDateAndTime.replaceAll("\"", "").replaceAll("\n", ""));
  }

  /**
   * Starts container.
   *
   * @param env string to set enviroment varaibels
   */
  public Container runContainer(String... env) {
    Containers.runContainer(this, env);
    return this;
  }

  /**
   * Test case util method - restarts docker container.
   */
  public Container restartContainer() {
    Containers.restartContainer(this);
    return this;
  }

  /**
   * Container remove.
   */
  public void removeContainer() {
    Containers.removeContainer(this);
  }

  /**
   * Container remove quietly.
   */
  public void removeContainerQuietly() {
    try {
      Containers.removeContainer(this);
    } catch (Exception e) {
      // The exception is passed as the last argument. With a placeholder left for it, SLF4J
      // formats it into the message instead of printing a stack trace.
      LOGGER.error("Can't remove container: {}, cause: {}", getContainerName(), e);
    }
  }

  /**
   * Test case util method - mutes incoming and output tcp message.
   *
   * @param ip incoming messages from this host will be blocked
   */
  public Container muteTcpBetween(String ip) {
    // "-I" inserts each DROP rule at the head of the chain, so it takes effect before existing
    // ACCEPT rules. Both directions are blocked, so traffic with ip is cut both ways.
    Containers.execCommand(this, "iptables", "-I", "INPUT", "-p", "tcp", "-s", ip, "-j",
        "DROP");
    Containers.execCommand(this, "iptables", "-I", "OUTPUT", "-p", "tcp", "-d", ip,
        "-j", "DROP");

    return this;
  }

  /**
   * Test case util method - mutes incoming and output multi cast messages.
   */
  public Container muteMulticast() {
    Containers.execCommand(this, "iptables", "-I", "INPUT", "-m", "pkttype", "--pkt-type",
        "multicast", "-j", "DROP");
    Containers.execCommand(this, "iptables", "-I", "OUTPUT", "-m", "pkttype", "--pkt-type",
        "multicast", "-j", "DROP");

    return this;
  }

  /**
   * Test case util method - removes all rules setted by methods which run iptables.
   */
  public Container removeNetworkRules() {
    // Flushes every rule in the filter table chains, not only the ones added by these methods.
    Containers.execCommand(this, "iptables", "-F");
    return this;
  }

  public Container setTcpKill(String ip) {
    // tcpkill runs until it is killed, so it is started in the background and the call returns.
    Containers.execCommand(this, "sh", "-c", "tcpkill -i any host " + ip + " > /dev/null 2>&1 &");
    return this;
  }

  public Container removeTcpKill() {
    // Sends SIGKILL to every tcpkill process in the container, not only one started by setTcpKill.
    Containers.execCommand(this, "pkill", "-9", "tcpkill");
    return this;
  }

  /**
   * Test case util method - disconnects from attached network;
   */
  public Container disconnectFromNetwork() {
    Containers.disconnectFromNetwork(this);
    return this;
  }

  /**
   * Test case util method - connects to attached network;
   */
  public Container connectToNetwork() {
    Containers.connectToNetwork(this);
    return this;
  }

  /**
   * Taltenex test container builder.
   */
  public static class Builder {

    private String imageName;
    private String domain;
    private String containerName;
    private String network;
    private String ipAddr;
    private String containerLogHostPath;
    private String registryHost;
    private String tag;
    public String containerLogPath;
    public String containerLogHostBaseDir;

    private Builder() {
    }

    private Builder(String imageName) {
      this.imageName = imageName;
    }

    /**
     * Copies every field so a configured container can be changed and rebuilt. build() derives the
     * name and log path again when its inputs are present.
     */
    private Builder(Container container) {
      this.imageName = container.imageName;
      this.domain = container.domain;
      this.containerName = container.containerName;
      this.network = container.network;
      this.ipAddr = container.ipAddr;
      this.containerLogHostPath = container.containerLogHostPath;
      this.registryHost = container.registryHost;
      this.tag = container.tag;
      this.containerLogPath = container.containerLogPath;
      this.containerLogHostBaseDir = container.containerLogHostBaseDir;
    }

    /**
     * From imageName.
     *
     * @param image image name
     */
    public Builder withImageName(String image) {
      this.imageName = image;
      return this;
    }

    /**
     * With network.
     *
     * @param network network name
     */
    public Builder withNetwork(String network) {
      this.network = network;
      return this;
    }

    /**
     * With domain.
     *
     * @param domain domain
     */
    public Builder withDomain(String domain) {
      this.domain = domain;
      return this;
    }

    /**
     * With ip address.
     *
     * @param ipAddr ip address
     */
    public Builder withIpAddr(String ipAddr) {
      this.ipAddr = ipAddr;
      return this;
    }

    /**
     * With registry host.
     *
     * @param registryHost registry host
     */
    public Builder withRegistryHost(String registryHost) {
      this.registryHost = registryHost;
      return this;
    }

    /**
     * With tag.
     *
     * @param tag tag
     */
    public Builder withTag(String tag) {
      this.tag = tag;
      return this;
    }

    public Builder withContainerLogPath(String containerLogPath) {
      this.containerLogPath = containerLogPath;
      return this;
    }

    public Builder withContainerLogHostBaseDir(String containerLogHostBaseDir) {
      this.containerLogHostBaseDir = containerLogHostBaseDir;
      return this;
    }

    /**
     * Container builder.
     */
    public Container build() {
      if (!Strings.isNullOrEmpty(imageName) && !Strings.isNullOrEmpty(ipAddr)) {
        this.containerName = prepareContainerName();
      }

      // Runs only after the container name is derived above, because the name becomes the last
      // segment of the host log path. A builder given no imageName or ipAddr keeps any name copied
      // in through from(Container) and skips deriving a new one.
      if (!Strings.isNullOrEmpty(containerName) && !Strings.isNullOrEmpty(containerLogHostBaseDir)) {
        this.containerLogHostPath = prepareContainerLogHostPath().toString();
      }

      return new Container(this);
    }

    private String prepareContainerName() {
      String result = imageName.replace('/', '.');
      if (!Strings.isNullOrEmpty(tag)) {
        result = result + "-" + tag;
      }
      return result + "_" + ipAddr;
    }

    private Path prepareContainerLogHostPath() {
      // Resolves the classpath root (for example the test classes output directory). Logs go below
      // it, so they depend on how the class loader was set up. A null URL fails fast through the
      // precondition below.
      URL url = Thread.currentThread().getContextClassLoader().getResource("");
      Preconditions.checkNotNull(url, "Working dir couldn't be found!");

      try {
        // The domain must be set when a log path is built; a null domain throws
        // NullPointerException here, which neither catch clause handles. Dots become folders, so
        // "io.taltenex" gives "io/taltenex".
        String packageName = domain.replace('.', '/');
        Path containerLogHostDir = Paths.get(url.toURI())
            .resolve(containerLogHostBaseDir)
            .resolve(packageName)
            .resolve(containerName);

        // Creating the directory here means it exists before the container is started and the path
        // is mounted. Existing directories are accepted.
        Files.createDirectories(containerLogHostDir);

        return containerLogHostDir;
      } catch (URISyntaxException e) {
        // Both failures are rethrown unchecked as DockerClientException, so build() declares no
        // checked exceptions.
        throw new DockerClientException(e.getMessage());
      } catch (IOException e) {
        throw new DockerClientException("Can't create container host's log directory", e);
      }
    }
  }
}
