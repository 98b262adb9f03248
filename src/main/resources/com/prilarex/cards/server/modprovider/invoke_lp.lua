-- Runs a Lua page. Text is copied to the output as it is; <% code %> or <?lua code ?> runs the
-- code, and <%= expr %> or <?lua= expr ?> writes the value of expr. The page sees the globals of
-- the mod plus the live variables passed in.
local globals = _ENV

local function next_tag(source, pos)
    local percent = string.find(source, "<%", pos, true)
    local lua = string.find(source, "<?lua", pos, true)
    if percent and (not lua or percent < lua) then
        return percent, percent + 2, "%>"
    elseif lua then
        return lua, lua + 5, "?>"
    end
end

return function(source, path, live_vars)
    local code = {}
    local pos = 1
    while true do
        local open, body, close_tag = next_tag(source, pos)
        if not open then
            table.insert(code, string.format("write(%q)", string.sub(source, pos)))
            break
        end
        table.insert(code, string.format("write(%q)", string.sub(source, pos, open - 1)))
        local close = string.find(source, close_tag, body, true)
        if not close then
            error(path .. ": unclosed " .. close_tag)
        end
        local inner = string.sub(source, body, close - 1)
        if string.sub(inner, 1, 1) == "=" then
            table.insert(code, "write(tostring(" .. string.sub(inner, 2) .. "))")
        else
            table.insert(code, inner)
        end
        pos = close + string.len(close_tag)
    end

    local out = {}
    local env = {}
    for k, v in pairs(live_vars) do
        env[k] = v
    end
    env.write = function(s)
        table.insert(out, s)
    end
    setmetatable(env, { __index = globals })
    local page, err = load(table.concat(code, "\n"), "=" .. path, "t", env)
    if not page then
        error(err)
    end
    page()
    return table.concat(out)
end
