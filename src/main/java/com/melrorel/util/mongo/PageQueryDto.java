/*
 * Paging request: page size, page number and the Criteria that MongoBaseService combines into one
 * query.
 */
package com.melrorel.util.mongo;

import java.util.List;

import lombok.Data;
import org.springframework.data.mongodb.core.query.Criteria;

@Data
public class PageQueryDto {

    private int size;
    /** Starts from 1. */
    private int currentPageNum;
    private List<Criteria> params;
}
