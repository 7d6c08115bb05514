/*
 * ForumManager.getStatistics fills all three fields from one JSON answer.
 */
package com.wellaren.service.forum;

/**
 * A forum server's answer: whether it succeeded, its data, and its message.
 */
public class ApiResult<T> {
    public boolean success;
    public T data;
    public String message;
}
