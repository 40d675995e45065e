package com.melrorel.util.mongo;

import java.util.List;

import lombok.Data;

@Data
public class PageResultDto<T> {

    /** The records of the requested page. */
    private List<T> list;
    /** How many records match, over all pages. */
    private long total;
}
