package com.taobao.hsfunit;

/**
 * The small interface the tests publish and consume.
 */
public interface TestService {
    String echo(String text) throws Exception;

    String echo(String text, int times) throws Exception;

    int add(int a, int b) throws Exception;

    String fail(String message) throws Exception;

    String slow(long millis) throws Exception;

    int record(String text) throws Exception;
}
