package com.inet.cache;

import java.sql.Connection;
import java.sql.SQLException;

import javax.annotation.Nonnull;

/**
 * Class that implement this interface can create database connection for a database handler.
 */
public interface ConnectionFactory {

    /**
     * @return a database connection for the specific repository
     * @throws SQLException if a database error occurs
     */
    @Nonnull Connection create() throws SQLException;

    /**
     * @return The unique identifier for the connection pool managed by this factory.
     */
    @Nonnull String getKey();

}
