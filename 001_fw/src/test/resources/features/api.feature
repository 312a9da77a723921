# ${port} and ${securePort} are replaced by ApiStepsTest with the ports of its loopback servers.
Feature: API steps against a loopback server

  Scenario: A value from one response is carried into later requests
    Given user sets "http://localhost:${port}" base URI
    When user sets the bearer token "secret-token"
    And user sets the following headers parameters
      | X-Request-Id | {{$guid}} |
    And user sets the following body parameters
      | name | Alice |
      | role | admin |
    And user sends POST to "/users"
    Then user should receive a response with status code 201
    And the response should contain a headers field "X-Request-Id" whose match the "[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}" pattern
    And the response should contain a body field "auth" with contained value "secret-token"
    And the response should contain a body field "body.name" with value "Alice"
    And user defines variable from "id" field in response body as name "userId"
    And user defines variable "Alice" as name "owner"
    When user sets the following query params parameters
      | owner | {{owner}} |
    And user sends GET to "/users/{{userId}}"
    Then user should receive a response with status code 200
    And the response should contain the following body fields
      | method      | GET              |
      | path        | /users/{{userId}} |
      | query.owner | Alice            |
    And the response should contain a body field "query.owner"
    And the response should contain a headers field "X-Count"
    And the response should contain a headers field "X-Count" whose type is int
    And the response should contain a body field "count" whose type is int
    And the response should contain a body field "price" whose type is Double
    And the response should contain a body field "active" whose type is Boolean
    And the response should contain a body field "method" whose type is String

  Scenario: A body from a JSON file, updated by path, goes out with PUT and DELETE
    Given user sets "http://localhost:${port}" base URI
    When user sets the body parameters from "src/test/resources/data/user.json" json file
    And user sets the following body parameters
      | address/city | Lyon |
    And user sends PUT to "/users/u-7"
    Then user should receive a response with status code 200
    And the response should contain a body field "body.name" with value "Bob"
    And the response should contain a body field "body.address.city" with value "Lyon"
    When user sends DELETE to "/users/u-7"
    Then the response should contain a body field "method" with value "DELETE"

  Scenario: Requests go through an authenticated proxy
    Given user sets "http://api.example.test" base URI
    And user sets proxy. server = "localhost":${port}, protocol = http, user name = "proxy-user", password = "proxy-pass"
    When user sends GET to "/status"
    Then user should receive a response with status code 200
    And the response should contain the following body fields
      | proxiedHost | api.example.test |
      | proxyUser   | proxy-user       |

  Scenario: A client certificate opens the mutual-TLS endpoint
    Given user has initialized the SSL and certificates at "src/test/resources/ssl/client.p12" with password "changeit"
    And user sets "https://localhost:${securePort}" base URI
    When user sends GET to "/secure"
    Then user should receive a response with status code 200
    And the response should contain a body field "client" with value "CN=localhost"

  @wrong-expectation
  Scenario: A wrong expectation fails its step
    Given user sets "http://localhost:${port}" base URI
    When user sends GET to "/users/u-1"
    Then the response should contain a body field "method" with value "POST"
