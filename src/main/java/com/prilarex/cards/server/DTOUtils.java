/*
 * Guava Functions that turn server-side game objects into REST DTOs. Most are factories that take
 * the requesting player's id or a licensee id, so each returned function serves one viewer.
 * Private stats and action lists appear only for the viewer's own entry, and game-type feature
 * bits reflect that licensee's purchases. toHostedGameDTO builds on toPlayerDTO and
 * toNonPlayerDTO, and toNonPlayerDTO uses toActionInfoDTO. Settings come from the Configuration
 * service in the registry.
 */
package com.prilarex.cards.server;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.prilarex.cards.api.CardActionInfo;
import com.prilarex.cards.api.SkuFeature;
import com.prilarex.cards.api.games.GameProvider;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.impl.games.sandbox.SandboxGameProvider;
import com.prilarex.cards.rest.api.AvatarSettingsDTO;
import com.prilarex.cards.rest.api.GameTypeDTO;
import com.prilarex.cards.rest.api.HostedGameDTO;
import com.prilarex.cards.rest.api.MatchType;
import com.prilarex.cards.rest.api.NonPlayerDTO;
import com.prilarex.cards.rest.api.PlayerDTO;
import com.prilarex.cards.rest.api.StatDTO;
import com.prilarex.cards.rest.api.actions.ActionInfoDTO;
import com.prilarex.cards.server.iap.ServerIAPService;
import com.prilarex.utils.MoreCollections;
import com.prilarex.utils.serviceregistry.ServiceRegistry;

import java.net.URI;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class DTOUtils {
    /**
     * Template game types always report the sandbox provider's supported features and only the
     * single-hand match type. The template name doubles as the title, and the assert checks for
     * null only when assertions are enabled.
     */
    public static final Function<GameTemplateStore.TemplateInfo, GameTypeDTO> templateInfoToDto = new Function<GameTemplateStore.TemplateInfo, GameTypeDTO>() {
        @Override
        public GameTypeDTO apply(GameTemplateStore.TemplateInfo input) {
            assert input != null;
            GameTypeDTO dto = new GameTypeDTO(input.name, input.minPlayers, input.maxPlayers);
            dto.setSupportedFeatures(SandboxGameProvider.getTemplateSupportedFeatures());
            dto.setSupportedMatchTypes(Collections.singletonList(MatchType.SINGLE_HAND));
            dto.setOwnerId(input.owner);
            dto.setTitle(input.name);
            return dto;
        }
    };

    public static final Function<CardActionInfo, ActionInfoDTO> toActionInfoDTO(final String contextAndServletPath) {
        return new Function<CardActionInfo, ActionInfoDTO>() {
            @Override
            public ActionInfoDTO apply(CardActionInfo info) {
                ActionInfoDTO dto = new ActionInfoDTO(info.getName(), info.isEnabled());
                String iconName = info.getIconName();
                // Icon paths go under the given prefix, so prefix "/app/rest" and icon "star" give
                // "/app/rest/icons/star/image"; a null icon name gives a null path.
                dto.setIconPath(iconName == null ? null : contextAndServletPath + "/icons/" + iconName + "/image");
                dto.setIconSymbol(info.getIconSymbol());
                dto.setSortOrder(info.getSortOrder());
                dto.setType(info.getType());
                return dto;
            }
        };
    }

    public static Function<PlayerPrincipal, PlayerDTO> toPlayerDTO(final UUID requestingId) {
        return new Function<PlayerPrincipal, PlayerDTO>() {
            @Override
            public PlayerDTO apply(PlayerPrincipal p) {
                PlayerDTO playerDTO = new PlayerDTO();
                playerDTO.setId(p.getId());
                playerDTO.setName(p.getName());
                playerDTO.setState(p.getState());
                playerDTO.setColourARGB(p.getColour().getARGB());
                playerDTO.setConnected(p.isConnected());
                playerDTO.setMyTurn(p.isMyTurn());
                // Bit 1 of the flags is recomputed rather than copied: it is cleared, then set
                // only when the player has no principal. Example: flags 3 with no principal stay
                // 3, and with a principal they become 2.
                int flags = p.getFlags() & ~1;
                playerDTO.setFlags(flags | (p.getPrincipal() == null ? 1 : 0));
                // Stats that StatDTO.isPrivate marks as private are hidden unless the requester is
                // this player; a null requestingId always hides them.
                Predicate<String> predicate = Predicates.not(StatDTO.isPrivate);
                if (requestingId != null && requestingId.equals(p.getId())) {
                    predicate = Predicates.alwaysTrue();
                }
                playerDTO.setStats(MoreCollections.eagerlyTransform(Maps.filterKeys(p.getStats(), predicate).entrySet(), Player.toStatDTO));
                playerDTO.setAchievements(p.getAchievements());
                AvatarSettingsDTO settings = new AvatarSettingsDTO();
                settings.setColourARGB(p.getColour().getARGB());
                playerDTO.setAvatarSettings(settings);
                // The avatar URI is the relative reference "image" and is set only when the player
                // has an image.
                if (p.getImage() != null) {
                    playerDTO.setAvatarUri(URI.create("image"));
                }
                return playerDTO;
            }
        };
    }


    public static Function<HostedGame, HostedGameDTO> toHostedGameDTO(final UUID requestingId) {
        return new Function<HostedGame, HostedGameDTO>() {
            @Override
            public HostedGameDTO apply(HostedGame input) {
                HostedGameDTO game = new HostedGameDTO(input.getId(), input.getGame().getName(), input.getState());
                for (PlayerPrincipal p : input.getParticipants()) {
                    // Participants with bit 2 clear in their flags become players. Those with it
                    // set become non-players, who get only id, state, stats and, for the
                    // requester, actions.
                    if ((p.getFlags() & 2) == 0) {
                        game.getPlayers().add(toPlayerDTO(requestingId).apply(p));
                    } else {
                        game.getNonPlayers().add(toNonPlayerDTO(requestingId).apply(p));
                    }
                }
                game.setTitle(input.getGame().getProvider().getTitle());
                game.setOwnerPlayerId(input.getOwnerId());
                game.setCanStart(input.getCanStart());
                game.setMatchType(input.getMatchType());
                game.setMatchThreshold(input.getMatchThreshold());
                game.setDealerId(input.getGame().getDealerId());
                game.setPartners(input.getGame().getPartners());
                // Messages are included only for a known requester; getMessages receives whatever
                // participant getPlayer returns for that id.
                if (requestingId != null) {
                    PlayerPrincipal principal = requestingId == null ? null : input.getPlayer(requestingId);
                    game.setMessages(ImmutableList.copyOf(input.getGame().getMessages(principal)));
                }
                game.setFlags(input.getGame().getFlags());
                return game;
            }
        };
    }

    static final Function<Player, NonPlayerDTO> toNonPlayerDTO(final UUID requestingId) {
        return new Function<Player, NonPlayerDTO>() {
            @Override
            public NonPlayerDTO apply(Player input) {
                NonPlayerDTO dto = new NonPlayerDTO();
                dto.setId(input.getId());
                dto.setState(input.getState());
                Predicate<String> predicate = Predicates.not(StatDTO.isPrivate);
                if (requestingId != null && requestingId.equals(input.getId())) {
                    predicate = Predicates.alwaysTrue();
                    // Only the requester's own non-player entry gets its action list, with icon
                    // paths prefixed by the configured servlet context path.
                    String servletContextPath = ServiceRegistry.get().getService(Configuration.class).getProperties().getProperty(Configuration.PROP_SERVLET_CONTEXT_PATH);
                    dto.setActions(MoreCollections.eagerlyTransform(input.getActions(), DTOUtils.toActionInfoDTO(servletContextPath)));
                }
                dto.setStats(MoreCollections.eagerlyTransform(Maps.filterKeys(input.getStats(), predicate).entrySet(), Player.toStatDTO));
                return dto;
            }
        };
    }

    public static final Function<GameProvider, GameTypeDTO> gameProviderToDto(final String licenseeId) {
        return new Function<GameProvider, GameTypeDTO>() {
            // Read once per returned function. Boolean.valueOf gives false for a missing property,
            // so without consoleEnabled=true the 0x80000 bit is always cleared.
            boolean consoleEnabled = Boolean.valueOf(ServiceRegistry.get().getService(Configuration.class).getProperties().getProperty("consoleEnabled"));
            @Override
            public GameTypeDTO apply(GameProvider input) {
                assert input != null;
                GameTypeDTO dto = new GameTypeDTO(input.getName(), input.getMinPlayers(), input.getMaxPlayers());
                dto.setSupportedMatchTypes(Lists.newArrayList(input.getSupportedMatchTypes()));
                int features = input.getSupportedFeatures();
                // When bit 0x40000 is set, the licensee's purchased features are gathered across
                // every purchased SKU, and 0x20000 is added if the provider's required feature is
                // missing. Example: 0xC0000 with the feature not purchased and console disabled
                // becomes 0xE0000, then 0x60000.
                if ((features & 0x40000) != 0) {
                    ServerIAPService iapService = ServiceRegistry.get().getService(ServerIAPService.class);
                    Set<String> purchasedSkuIds = iapService.getPurchasedSkuIds(licenseeId);

                    Set<SkuFeature> purchasedFeatures = new HashSet<>();
                    for (String skuId : purchasedSkuIds) {
                        purchasedFeatures.addAll(iapService.getEnabledFeatures(skuId));
                    }
                    if (!purchasedFeatures.contains(input.getRequiredSkuFeature())) {
                        features |= 0x20000;
                    }
                }
                if (!consoleEnabled) {
                    features &= ~0x80000;
                }
                dto.setTitle(input.getTitle());
                dto.setSupportedFeatures(features);
                dto.setScoreBoards(input.getScoreBoards());
                dto.setAchievements(input.getAchievements());
                dto.setSkuId(input.getSkuId());
                dto.setDescriptionUri(input.getDescriptorUri().toString());
                return dto;
            }
        };
    }
}
