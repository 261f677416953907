/*
 * Integration tests for the Docker helpers, run against one shared setup. That setup creates a
 * network on a fixed /24 subnet and starts two containers from the same image, each with its own
 * start message in its environment. One uses the local image; the other is pulled by tag through a
 * registry host. The tests share these containers, so the mute, tcpkill and disconnect tests undo
 * their changes before ending. Teardown removes both containers and the network.
 */
package io.taltenex.docker.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.dockerjava.api.exception.DockerClientException;
import com.github.dockerjava.api.exception.NotFoundException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs against the real Docker daemon and the test image that src/test/docker/host.sh readies.
 */
class ContainersTest {

  private static final String IMAGE = "taltenex/test-image";
  private static final String REGISTRY_HOST = "127.0.0.1:5000";
  private static final String SUBNET = "172.29.77.0/24";
  private static final String LOCAL_IP = "172.29.77.10";
  private static final String PULLED_IP = "172.29.77.11";

  /**
   * Id returned by createNetwork; later tests and teardown pass it back to look up or remove the
   * network.
   */
  private static String network;
  private static long startMillis;
  private static Container local;
  private static Container pulled;

  @BeforeAll
  static void runContainers() {
    network = Containers.createNetwork(SUBNET);
    // Taken before the containers start and set back 1000 ms, so the start records grepLog finds
    // later fall at or after this bound even with small clock differences.
    startMillis = System.currentTimeMillis() - 1000;
    local = Container.from(IMAGE).withNetwork(network).withIpAddr(LOCAL_IP).build()
        .runContainer("START_MESSAGE=local");
    pulled = Container.from(IMAGE).withTag("1.0").withRegistryHost(REGISTRY_HOST)
        .withNetwork(network).withIpAddr(PULLED_IP).build()
        .runContainer("START_MESSAGE=pulled");
  }

  @AfterAll
  static void removeContainers() {
    // Containers go first because Docker refuses to remove a network that still has containers
    // attached.
    local.removeContainerQuietly();
    pulled.removeContainerQuietly();
    Containers.removeNetworkQuietly(network);
  }

  @Test
  void buildDerivesNameAndHostLogFolder() throws Exception {
    Container tagged = Container.from(IMAGE).withTag("1.0").withIpAddr(LOCAL_IP)
        .withDomain("io.taltenex").withContainerLogHostBaseDir("container-log").build();
    assertEquals("taltenex.test-image-1.0_" + LOCAL_IP, tagged.getContainerName());
    Path root = Paths.get(getClass().getClassLoader().getResource("").toURI());
    Path logDir = Paths.get(tagged.getContainerLogHostPath());
    assertEquals(root.resolve("container-log/io/taltenex/" + tagged.getContainerName()), logDir);
    assertTrue(Files.isDirectory(logDir));

    // Copying the builder and clearing the tag only drops the "-1.0" part of the name.
    Container untagged = Container.from(tagged).withTag(null).build();
    assertEquals("taltenex.test-image_" + LOCAL_IP, untagged.getContainerName());
    assertTrue(Files.isDirectory(Paths.get(untagged.getContainerLogHostPath())));

    // With no log base dir the host log path stays null.
    assertNull(Container.from(IMAGE).withIpAddr(LOCAL_IP).withDomain("io.taltenex").build()
        .getContainerLogHostPath());
  }

  @Test
  void clientWorksAfterCloseAndInit() throws Exception {
    Containers.closeClient();
    Containers.initClient();
    assertTrue(Containers.getNetworkAsString(network).contains(SUBNET));
  }

  @Test
  void networkIsCreatedDescribedAndRemoved() {
    // A second /24 that does not overlap SUBNET, since Docker rejects overlapping address pools.
    String id = Containers.createNetwork("172.29.78.0/24");
    assertTrue(Containers.getNetworkAsString(id).contains("172.29.78.0/24"));
    Containers.removeNetwork(id);
    assertThrows(NotFoundException.class, () -> Containers.getNetworkAsString(id));
    // Expected not to throw even though the id was already removed.
    Containers.removeNetworkQuietly(id);
  }

  @Test
  void containersRunOnTheirNetworkWithTheirEnvironment() {
    assertOnNetworkAtItsAddress(local);
    assertOnNetworkAtItsAddress(pulled);
    // START_MESSAGE shows up in each log as "started local" or "started pulled".
    Containers.grepTokenStr(local.getContainerName(), "started local");
    Containers.grepTokenStr(pulled.getContainerName(), "started pulled");
  }

  @Test
  void execCommandReturnsStdoutAndThrowsOnFailure() {
    assertEquals("hello\n", Containers.execCommand(local, "echo", "hello"));
    // Both a non-zero exit and any output on stderr count as failure, and an empty command is
    // refused before running.
    assertThrows(DockerClientException.class,
        () -> Containers.execCommand(local, "sh", "-c", "exit 3"));
    assertThrows(DockerClientException.class,
        () -> Containers.execCommand(local, "sh", "-c", "echo oops >&2"));
    assertThrows(IllegalArgumentException.class, () -> Containers.execCommand(local));
    DockerClientException timeout = assertThrows(DockerClientException.class,
        () -> Containers.execCommand(local, 1, TimeUnit.SECONDS, "sleep", "3"));
    assertTrue(timeout.getMessage().startsWith("Timeout"), timeout.getMessage());
  }

  @Test
  void getTimeReadsTheContainerClock() {
    // Host and container clocks must agree within 5000 ms.
    assertTrue(Math.abs(local.getTime() - System.currentTimeMillis()) < 5000);
  }

  @Test
  void iptablesRulesStandThenAreFlushed() {
    local.muteTcpBetween(PULLED_IP).muteMulticast();
    String rules = Containers.execCommand(local, "iptables", "-S");
    // iptables -S prints each rule the mute calls added, with the peer written as a /32 address;
    // after removeNetworkRules no DROP rule may remain.
    assertTrue(rules.contains("-A INPUT -s " + PULLED_IP + "/32 -p tcp -j DROP"), rules);
    assertTrue(rules.contains("-A OUTPUT -d " + PULLED_IP + "/32 -p tcp -j DROP"), rules);
    assertTrue(rules.contains("-A INPUT -m pkttype --pkt-type multicast -j DROP"), rules);
    assertTrue(rules.contains("-A OUTPUT -m pkttype --pkt-type multicast -j DROP"), rules);
    local.removeNetworkRules();
    rules = Containers.execCommand(local, "iptables", "-S");
    assertFalse(rules.contains("DROP"), rules);
  }

  @Test
  void tcpkillKeepsRunningUntilRemoved() throws Exception {
    local.setTcpKill(PULLED_IP);
    assertTrue(Containers.execCommand(local, "pgrep", "-ax", "tcpkill")
        .contains("tcpkill -i any host " + PULLED_IP));
    local.removeTcpKill();
    String left = "";
    // tcpkill can take time to exit, so this polls up to 50 times at 100 ms, about 5 s. The "||
    // true" keeps pgrep's exit code 1 on no match from failing execCommand.
    for (int i = 0; i < 50; i++) {
      left = Containers.execCommand(local, "sh", "-c", "pgrep -x tcpkill || true");
      if (left.isEmpty()) {
        break;
      }
      Thread.sleep(100);
    }
    assertEquals("", left);
  }

  @Test
  void disconnectedContainerComesBackAtItsAddress() {
    pulled.disconnectFromNetwork();
    // Once disconnected, the name must drop out of the network description; reconnecting must
    // restore the same address.
    assertFalse(Containers.getNetworkAsString(network).contains(pulled.getContainerName()));
    pulled.connectToNetwork();
    assertOnNetworkAtItsAddress(pulled);
  }

  private static void assertOnNetworkAtItsAddress(Container container) {
    String description = Containers.getNetworkAsString(network);
    assertTrue(description.contains(container.getContainerName()), description);
    assertTrue(description.contains(container.getIpAddr() + "/24"), description);
  }

  @Test
  void restartedContainerRunsCommands() {
    pulled.restartContainer();
    assertEquals("up\n", Containers.execCommand(pulled, "echo", "up"));
  }

  @Test
  void removeContainerKeepsItsLogs() throws Exception {
    // Logs under /var/log/test are copied to the host folder on removal; the last path part "test"
    // is kept, so the file lands at <host path>/test/app.log.
    Container logged = Container.from(IMAGE).withNetwork(network).withIpAddr("172.29.77.12")
        .withDomain("io.taltenex").withContainerLogHostBaseDir("container-log")
        .withContainerLogPath("/var/log/test").build().runContainer();
    Containers.execCommand(logged, "sh", "-c", "mkdir -p /var/log/test && echo kept > /var/log/test/app.log");
    logged.removeContainer();
    Path copied = Paths.get(logged.getContainerLogHostPath(), "test", "app.log");
    assertEquals("kept\n", Files.readString(copied));
    // Exec on a removed container must fail with NotFoundException.
    assertThrows(NotFoundException.class, () -> Containers.execCommand(logged, "true"));
  }

  @Test
  void grepFindsTheFirstRecordWithTokensInOrder() {
    // grepLog returns the matching record's time in milliseconds, bounded by startMillis and now.
    long recordMillis = Containers.grepLog(local, startMillis, "started", "local");
    assertTrue(recordMillis >= startMillis && recordMillis <= System.currentTimeMillis());
    // Matching ignores case ("STARTED"), and the whole line is returned with its newline.
    assertTrue(Containers.grepTokenStr(local.getContainerName(), "STARTED", "local")
        .endsWith("started local\n"));
    // Tokens must appear in the given order, so "local" before "started" never matches and the
    // 2-second wait throws.
    assertThrows(DockerClientException.class, () -> Containers.grepLog(local.getContainerName(),
        startMillis, 2, TimeUnit.SECONDS, "local", "started"));
  }
}
